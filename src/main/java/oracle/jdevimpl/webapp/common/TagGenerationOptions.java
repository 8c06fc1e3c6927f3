package oracle.jdevimpl.webapp.common;

import oracle.ide.config.ChangeEventSource;

/**
 * Options of the markup the formatting commands generate: CSS or HTML attributes, strong/em or
 * b/i.
 */
public class TagGenerationOptions extends ChangeEventSource
{
}
