/*
 * Process-wide singleton holding app settings in plain fields. The instance is created when the
 * class loads, and getInstance also has a double-checked, locked path for creating it. Each getter
 * returns what the last setter stored; before any set, strings are null and numbers are 0.
 */
package dorberix.anoclite.system;

public class SystemInformation implements ISystemInformation {

    @SuppressWarnings("unused")
    private String TAG = "SystemInformation";

    /**
     * volatile so a reference written under the lock in getInstance is seen fully built by threads
     * that read it without the lock.
     */
    private static volatile ISystemInformation system = new SystemInformation();

    private String appName = null;
    private String applicationId = null;
    private int limit = 0;
    private String lastLoginName = null;
    private int clientId = 0;

    /**
     * Private, so getInstance is the only way to reach an instance.
     */
    private SystemInformation() {
    }

    public static ISystemInformation getInstance() {
        // The second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (system == null) {
            synchronized (SystemInformation.class) {
                if (system == null) {
                    system = new SystemInformation();
                }
            }
        }
        return system;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getApplicationRootFolderName() {
        return appName;
    }

    @Override
    public int getClientId() {
        return clientId;
    }

    @Override
    public int getDocumentLimit() {
        return limit;
    }

    @Override
    public String getLastLoginName() {
        return lastLoginName;
    }

    @Override
    public void setApplicationId(String _applicationId) {
        applicationId = _applicationId;

    }

    @Override
    public void setApplicationRootFolderName(String _appName) {
        appName = _appName;
    }

    @Override
    public void setClientId(int _clientId) {
        clientId = _clientId;

    }

    @Override
    public void setDocumentLimit(int _documentLimit) {
        limit = _documentLimit;
    }

    @Override
    public void setLastLoginName(String _loginName) {
        lastLoginName = _loginName;
    }
}
