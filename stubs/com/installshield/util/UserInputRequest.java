/* Stand-in for the wizard host's user question (InstallShield MultiPlatform): title, message, options,
 * default option, and the chosen option object as the response. */
package com.installshield.util;

public class UserInputRequest
{
    private final String title;
    private final String message;
    private final int type;
    private final String[] options;
    private final String defaultOption;
    private Object response;

    public UserInputRequest(String title, String message, int type, String[] options, String defaultOption)
    {
        this.title = title;
        this.message = message;
        this.type = type;
        this.options = options;
        this.defaultOption = defaultOption;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public int getType()
    {
        return type;
    }

    public String[] getOptions()
    {
        return options;
    }

    public String getDefaultOption()
    {
        return defaultOption;
    }

    public Object getResponse()
    {
        return response;
    }

    public void setResponse(Object response)
    {
        this.response = response;
    }
}
