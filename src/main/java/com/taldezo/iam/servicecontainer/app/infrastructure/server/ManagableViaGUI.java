package com.taldezo.iam.servicecontainer.app.infrastructure.server;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.ServicePresenter;

/**
 * This interface has to be implemented by all Server objects which can be handled via the GUI.
 * 
 */
public interface ManagableViaGUI {

    /**
     * Returns the {@link ServicePresenter} class of the management GUI.
     */
    Class<? extends ServicePresenter<?, ?>> getPresenterClass();

}
