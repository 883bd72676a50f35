/*
 * Stand-in for AEM's SlingRepository (host replacement): the Oak repository, every login as admin.
 */
package org.apache.sling.testing.mock.sling.oak;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;

import org.apache.sling.jcr.api.SlingRepository;

public class OakSlingRepository implements SlingRepository {

    private final Repository repository;

    public OakSlingRepository() {
        this(null);
    }

    OakSlingRepository(Repository repository) {
        this.repository = repository;
    }

    @Override
    public String getDefaultWorkspace() {
        return null;
    }

    @Override
    public Session loginAdministrative(String workspace) throws RepositoryException {
        return login(new SimpleCredentials("admin", "admin".toCharArray()), workspace);
    }

    @Override
    public Session loginService(String subServiceName, String workspace) throws RepositoryException {
        // The subservice name is ignored and every service login gives an admin session, unlike
        // Sling, which logs in as the service user mapped to that service.
        return loginAdministrative(workspace);
    }

    @Override
    public Session impersonateFromService(String subServiceName, Credentials credentials, String workspace)
            throws RepositoryException {
        // Credentials and subservice are both ignored, so the result is an admin session rather
        // than an impersonation of the given user.
        return loginAdministrative(workspace);
    }

    @Override
    public String[] getDescriptorKeys() {
        return repository.getDescriptorKeys();
    }

    @Override
    public boolean isStandardDescriptor(String key) {
        return repository.isStandardDescriptor(key);
    }

    @Override
    public boolean isSingleValueDescriptor(String key) {
        return repository.isSingleValueDescriptor(key);
    }

    @Override
    public Value getDescriptorValue(String key) {
        return repository.getDescriptorValue(key);
    }

    @Override
    public Value[] getDescriptorValues(String key) {
        return repository.getDescriptorValues(key);
    }

    @Override
    public String getDescriptor(String key) {
        return repository.getDescriptor(key);
    }

    @Override
    public Session login(Credentials credentials, String workspaceName) throws RepositoryException {
        return repository.login(credentials, workspaceName);
    }

    @Override
    public Session login(Credentials credentials) throws RepositoryException {
        return login(credentials, null);
    }

    @Override
    public Session login(String workspaceName) throws RepositoryException {
        return loginAdministrative(workspaceName);
    }

    @Override
    public Session login() throws RepositoryException {
        return loginAdministrative(null);
    }
}
