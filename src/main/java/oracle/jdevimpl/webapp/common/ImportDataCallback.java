package oracle.jdevimpl.webapp.common;

/**
 * Callback asked when data is imported (dropped or pasted) into a model: it may tell whether the
 * insertion becomes valid and move it to a better position.
 */
public abstract class ImportDataCallback
{
}
