package org.eclipse.wst.common.componentcore.internal;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/* Stand-in for WTP's edit model (stubs/): it holds no model, and deleting a resource deletes its file. */
public class ArtifactEditModel {

    public static final Class<ArtifactEditModel> ADAPTER_TYPE = ArtifactEditModel.class;

    public void deleteResource(IResource resource) {
        try {
            resource.delete(true, null);
        } catch (CoreException e) {
            // nothing to delete
        }
    }
}
