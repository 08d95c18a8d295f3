/*
 * Contract for shared, mutable app settings, each exposed as a getter and setter pair;
 * SystemInformation implements it as one process-wide instance.
 */
package dorberix.anoclite.system;

public interface ISystemInformation {

    String getApplicationId();

    String getApplicationRootFolderName();

    int getClientId();

    int getDocumentLimit();

    String getLastLoginName();

    void setApplicationId(String _applicationId);

    void setApplicationRootFolderName(String _appName);

    void setClientId(int _clientId);

    void setDocumentLimit(int _documentLimit);

    void setLastLoginName(String _loginName);
}
