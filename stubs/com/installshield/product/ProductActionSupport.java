/* Stand-in for the wizard host's support object for running product actions (InstallShield MultiPlatform):
 * operation state and storing files for the uninstaller. */
package com.installshield.product;

import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ProductActionSupport
{
    private final WizardServices services;
    private final MutableOperationState operationState;

    public ProductActionSupport(WizardServices services, MutableOperationState operationState)
    {
        this.services = services;
        this.operationState = operationState;
    }

    public WizardServices getServices()
    {
        return services;
    }

    public MutableOperationState getOperationState()
    {
        return operationState;
    }

    /** Copies the file at path into the services' uninstaller folder under name (creating the folder). */
    public void putUninstallerResource(String path, String name) throws IOException
    {
        File folder = services.getUninstallerFolder();
        if (folder == null)
            throw new IOException("No uninstaller folder set for resource: " + name);
        File source = new File(path);
        if (!source.isFile())
            throw new IOException("Uninstaller resource not found: " + path);
        Files.createDirectories(folder.toPath());
        Files.copy(source.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
