package oracle.jdevimpl.webapp.model.css.sacimpl;

import org.w3c.css.sac.SimpleSelector;

/** The abstract base class for SimpleSelectors. */
abstract class SacSimpleSelector extends AbstractSacSelector implements SimpleSelector
{
}
