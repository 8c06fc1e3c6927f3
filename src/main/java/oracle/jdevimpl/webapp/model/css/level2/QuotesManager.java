package oracle.jdevimpl.webapp.model.css.level2;

import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;

/**
 * Stateful helper class to manage quotes in stylesheets.  Use one instance of
 * this class to calculate a sequence of quote-insertions for an arbitrary walk
 * of the document tree.
 */
public class QuotesManager
{
  /**
   * Count of quotes opened and not yet closed during the current walk. Selects which pair of the
   * 'quotes' list is used and never drops below zero.
   */
  private int _mQuotesDepth;
  
  
  /**
   * Resets the nesting count, so a fresh walk of the tree starts again at the outermost quote
   * pair.
   */
  public void clear()
  {
    _mQuotesDepth = 0;
  }
  
  /** 
   * Determines the symbol to use in a ':before' or ':after' pseudocontent. 
   *  
   * @param quoteKeyword  the Keyword that defines the type of quote symbol to    
   *                      calculate
   * @param css           a set of CSS properties
   * 
   * @return the quote symbol, or null if nothing is to be inserted
   */
  public String getQuoteSymbol(KeywordValue quoteKeyword, CSSValues css,
                                    OContent content)
  {
    // Keywords are compared by identity, so only the shared KeywordConstants instances are
    // recognised. Any other keyword returns null and leaves the depth unchanged.
    if (quoteKeyword == KeywordConstants.V_OPEN_QUOTE)
      return openQuote(css, content, false);
    else
    if (quoteKeyword == KeywordConstants.V_CLOSE_QUOTE)
      return closeQuote(css, content, false);
    else
    if (quoteKeyword == KeywordConstants.V_NO_OPEN_QUOTE)
      return openQuote(css, content, true);
    else
    if (quoteKeyword == KeywordConstants.V_NO_CLOSE_QUOTE)
      return closeQuote(css, content, true);

    return null;  
  }
  
  
  /**
   * Determine the symbol that is to be inserted for an open-quotes.
   */
  private String openQuote(CSSValues    css, 
                           OContent content, 
                           boolean     noInserts)
  {
    OCSSValue quotes = css.getCSSProperty("quotes");

    if (  quotes == null                ||
          quotes == KeywordConstants.V_NONE    )
    {
      // Without a usable 'quotes' value nothing is inserted, but the depth still advances so later
      // closes stay balanced.
      noInserts = true;
    }

    String rv = null;

    if ( ! noInserts )
    {
      OCSSValueList quotePair = getQuotePair((OCSSValueList) quotes);
      rv = ((OCSSPrimitiveValue) quotePair.getProperty(0)).getStringValue();
    }

    // Depth rises even for no-open-quote, so nesting is counted whether or not a symbol is
    // emitted.
    incDepth();

    return rv;
  }

  
  /**
   * Determine the symbol that is to be inserted for a close-quotes.
   */
  private String closeQuote(CSSValues    css, 
                            OContent content,
                            boolean    noInserts)
  {
    // An unmatched close is ignored: it inserts nothing and does not change the depth.
    if ( _mQuotesDepth < 1 )
      return null;

    OCSSValue quotes = css.getCSSProperty("quotes");

    if (  quotes == null                ||
          quotes == KeywordConstants.V_NONE    )
    {
      noInserts = true;
    }

    // The depth drops before the pair is looked up, so a close uses the same pair as the open it
    // matches. For example, with depth 1 after a single open, the close looks up index 0.
    decDepth();

    String rv = null;

    if ( ! noInserts )
    {
      OCSSValueList quotePair = getQuotePair((OCSSValueList) quotes);
      rv = ((OCSSPrimitiveValue) quotePair.getProperty(1)).getStringValue();
    }

    return rv;
  }
  
  
  /**
   * Determine which set of quote symbols to use.
   */
  private OCSSValueList getQuotePair(OCSSValueList quoteList)
  {
    // Depth is clamped to the last pair. For example, with two pairs at depth 3, index 1 is used,
    // so deep nesting reuses the innermost pair.
    int index = (quoteList.getLength() <= _mQuotesDepth) ? (quoteList.getLength() - 1) : _mQuotesDepth;

    OCSSValueList quotePair = (OCSSValueList) quoteList.getProperty(index);

    return quotePair;
  }

  
  /**
   * Increment the open quotes count.
   */
  private void incDepth()
  {
    _mQuotesDepth++;
  }
  
  
  /**
   * Decrement the open quotes count.
   */
  private void decDepth()
  {
    if ( _mQuotesDepth > 0 )
      _mQuotesDepth--;
  }
}
