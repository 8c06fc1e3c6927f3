// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

/** Something that has a controller for the actions it shows. */
public interface ControllerProvider
{
    Controller getController();
}
