/* Stand-in for the media stacking tool's spec writer (IBM build stacking tool): writes a stack specification as XML. */
package com.ibm.bldstack.specification;

import com.ibm.bldstack.specification.data.CommonInfo;
import com.ibm.bldstack.specification.data.DeltaPublishedItemSpecEntry;
import com.ibm.bldstack.specification.data.StackSpecification;
import com.ibm.bldstack.specification.data.Volume;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StackSpecUtility
{
    /**
     * Writes the spec: &lt;stackSpecification version&gt; with &lt;commonInfo mediaType mediaSubType/&gt; and one
     * &lt;volume number id&gt; per volume holding an &lt;entry volumeId sourceLocation mediaPath filename/&gt; per
     * spec entry. Absent (null) values are left out.
     */
    public static void writeStackSpec(StackSpecification spec, File file) throws IOException
    {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("stackSpecification");
            root.setAttribute("version", Short.toString(spec.getVersion()));
            doc.appendChild(root);

            CommonInfo info = spec.getCommonInfo();
            if (info != null) {
                Element common = doc.createElement("commonInfo");
                setIfPresent(common, "mediaType", info.getMediaType());
                setIfPresent(common, "mediaSubType", info.getMediaSubType());
                root.appendChild(common);
            }

            List volumes = spec.getVolumes();
            for (int i = 0; i < volumes.size(); i++) {
                Volume volume = (Volume) volumes.get(i);
                Element vol = doc.createElement("volume");
                vol.setAttribute("number", Short.toString(volume.getNumber()));
                setIfPresent(vol, "id", volume.getId());
                List entries = volume.getSpecEntries();
                for (int j = 0; j < entries.size(); j++) {
                    DeltaPublishedItemSpecEntry entry = (DeltaPublishedItemSpecEntry) entries.get(j);
                    Element e = doc.createElement("entry");
                    setIfPresent(e, "volumeId", entry.getVolumeId());
                    setIfPresent(e, "sourceLocation", entry.getSourceLocation());
                    setIfPresent(e, "mediaPath", entry.getMediaPath());
                    setIfPresent(e, "filename", entry.getFilename());
                    vol.appendChild(e);
                }
                root.appendChild(vol);
            }

            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Cannot create folder: " + parent);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            try (OutputStream out = new FileOutputStream(file)) {
                transformer.transform(new DOMSource(doc), new StreamResult(out));
            }
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("Cannot write stack spec " + file + ": " + e.getMessage(), e);
        }
    }

    private static void setIfPresent(Element element, String name, String value)
    {
        if (value != null)
            element.setAttribute(name, value);
    }
}
