// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model;

import java.util.List;

import oracle.jdeveloper.faces.model.application.Application;
import oracle.jdeveloper.faces.model.converter.Converter;
import oracle.jdeveloper.faces.model.factory.Factory;
import oracle.jdeveloper.faces.model.lifecycle.LifeCycle;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdeveloper.faces.model.renderer.RenderKit;
import oracle.jdeveloper.faces.model.validator.Validator;

/**
 * A faces configuration (one faces-config.xml, or several merged): its elements by kind. Changes
 * to the managed beans are made inside a transaction and kept on commit.
 */
public interface FacesConfig
{
    List<Application> getApplications();

    List<Factory> getFactories();

    List<LifeCycle> getLifeCycles();

    List<RenderKit> getRenderKits();

    List<Converter> getConverters();

    List<Validator> getValidators();

    /** The managed beans; a live list while a transaction is open. */
    List<ManagedBean> getManagedBeans();

    void startTransaction(String name);

    void commitTransaction();

    void rollbackTransaction();

    void addFacesConfigListener(FacesConfigListener listener);

    void removeFacesConfigListener(FacesConfigListener listener);
}
