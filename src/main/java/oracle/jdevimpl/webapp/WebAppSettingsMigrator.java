package oracle.jdevimpl.webapp;

/**
 * Finds the settings of an older version of the web application add-ins.
 */
public class WebAppSettingsMigrator
{
}
