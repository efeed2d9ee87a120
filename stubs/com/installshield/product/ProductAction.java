/* Stand-in for the wizard host's product action base (InstallShield MultiPlatform): an install/uninstall step
 * whose default steps do nothing. */
package com.installshield.product;

import com.installshield.wizard.service.ServiceException;

public class ProductAction extends ProductBean
{
    public String resolveString(String text)
    {
        return getServices().resolveString(text);
    }

    public Object getService(String name) throws ServiceException
    {
        return getServices().getService(name);
    }

    /** The disk space this action needs; none by default. */
    public RequiredBytesTable getRequiredBytes() throws ProductException
    {
        return new RequiredBytesTable();
    }

    public void install(ProductActionSupport support) throws ProductException
    {
    }

    public void uninstall(ProductActionSupport support) throws ProductException
    {
    }

    /** Called when the installer is built, to declare what the action needs. */
    public void build(ProductBuilderSupport support)
    {
    }

    public int getEstimatedTimeToInstall()
    {
        return 0;
    }
}
