// Stand-in for the host IDE's JSF feature switches (oracle.jdeveloper.jsp.faces); not the host's code.
package oracle.jdeveloper.jsp.faces;

import oracle.ide.model.Project;

/**
 * Which optional JSF features a project has on. None of them is on here.
 */
public final class JsfFeatureManager
{
    private static final JsfFeatureManager s_instance = new JsfFeatureManager();

    private JsfFeatureManager()
    {
    }

    public static JsfFeatureManager getJsfFeatureManager()
    {
        return s_instance;
    }

    /** True when new backing beans must have the backingBean scope. */
    public boolean isExclusiveBackingBeanScopeFeatureEnabled(Project project)
    {
        return false;
    }
}
