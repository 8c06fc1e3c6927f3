/*
 * Builds the designer's style-sheet model from CSS text with a SAC parser. A style sheet is read
 * into memory, its :not( pseudo-classes are renamed, and it is parsed with selector and condition
 * factory adapters for the sheet's CSS level. StyleSheetHandler turns the parser's events into
 * import, media and style rules, and DeclarationHandler turns each declaration into a PropertyDecl
 * checked by that level's metadata. A style attribute's text takes the same declaration path with
 * no base for URIs. The adapters report any factory failure as a CSSParseException, so the parser
 * drops only that rule; an unknown property or invalid value drops only its declaration.
 */
package oracle.jdevimpl.webapp.model.css;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.steadystate.css.sac.ConditionFactoryExt;
import com.steadystate.css.sac.DocumentHandlerExt;
import com.steadystate.css.sac.SelectorFactoryExt;

import oracle.jdevimpl.webapp.model.css.customlevel.CustomCSS;
import oracle.jdevimpl.webapp.model.css.dom.AbstractCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.DefaultOCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRuleImpl;
import oracle.jdevimpl.webapp.model.css.dom.OCSSMediaRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;
import oracle.jdevimpl.webapp.model.css.sacext.ExtendedConditionFactory;
import oracle.jdevimpl.webapp.model.css.sacext.ExtendedSelectorFactory;
import oracle.jdevimpl.webapp.model.css.sacimpl.SacConditionFactory;
import oracle.jdevimpl.webapp.model.css.sacimpl.SacSelectorFactory;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.parser.css.ParsingUtil;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.CharacterDataSelector;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.ContentCondition;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LangCondition;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Locator;
import org.w3c.css.sac.NegativeCondition;
import org.w3c.css.sac.NegativeSelector;
import org.w3c.css.sac.Parser;
import org.w3c.css.sac.PositionalCondition;
import org.w3c.css.sac.ProcessingInstructionSelector;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.SimpleSelector;

/**
 * Builds style sheets and declaration blocks from CSS text through the served SAC parser. The
 * parser builds its selectors and conditions with the model.css.sacimpl factories of the style
 * sheet's CSS level, and the property values are parsed with that level's metadata. Rules and
 * declarations the level does not support are skipped, as CSS requires.
 */
public class SacDocumentBuilder
{
  /**
   * The builder holds no state of its own, so this one instance serves every call; each call makes
   * its own parser and handler.
   */
  public static final SacDocumentBuilder INSTANCE = new SacDocumentBuilder();

  private SacDocumentBuilder()
  {
  }

  /** Reads the style sheet from its resource producer and adds its rules. */
  public void buildStyleSheet(OCSSStyleSheet styleSheet) throws IOException, CSSException
  {
    // The producer gives both the text and the URL; without one there is nothing to read, so this
    // is an IOException rather than an empty sheet.
    ResourceProducer rp = styleSheet.getResourceProducer();
    if (rp == null)
      throw new IOException("Style sheet " + styleSheet.getTitle() + " has no resource");
    String text = rp.getResourceText();
    if (text == null)
      throw new IOException("Cannot read style sheet " + rp.getResourceURL());
    InputSource source = new InputSource(new StringReader(text));
    // The URL goes on as the source URI, which the two-argument buildStyleSheet copies onto the
    // rewritten input.
    if (rp.getResourceURL() != null)
      source.setURI(rp.getResourceURL().toExternalForm());
    buildStyleSheet(styleSheet, source);
  }

  /** Parses the source and adds its rules to the style sheet. */
  public void buildStyleSheet(OCSSStyleSheet styleSheet, InputSource source) throws IOException, CSSException
  {
    // The sheet's target version picks the factories inside createParser and the metadata passed
    // to the handler; both fall back to the custom level when the version is unknown.
    String cssVersion = styleSheet.getTargetCSSVersion();
    Parser parser = createParser(cssVersion);
    parser.setDocumentHandler(new StyleSheetHandler(styleSheet, metadata(cssVersion)));
    // The whole text is read first so the :not( rewrite can run over it; the new InputSource would
    // lose the URI, so it is copied over on the next line.
    InputSource text = new InputSource(new StringReader(withoutNegations(read(source))));
    text.setURI(source.getURI());
    parser.parseStyleSheet(text);
  }

  private static String read(InputSource source) throws IOException
  {
    // The character stream is taken first, then the byte stream in its declared encoding or UTF-8,
    // then the URI opened as a URL; with none of these the text is empty and the sheet gets no
    // rules.
    Reader reader = source.getCharacterStream();
    if (reader == null && source.getByteStream() != null)
      reader = new InputStreamReader(source.getByteStream(), source.getEncoding() != null ? source.getEncoding() : "UTF-8");
    if (reader == null && source.getURI() != null)
      reader = new InputStreamReader(new URL(source.getURI()).openStream(), "UTF-8");
    if (reader == null)
      return "";
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[4096];
    // Chunks of up to 4096 chars are appended until read returns -1 at the end of the stream.
    for (int n; (n = reader.read(buf)) > 0;)
      sb.append(buf, 0, n);
    return sb.toString();
  }

  /**
   * The designer's selectors have no :not(); the parser cannot hand the selectors of :not() on
   * to other factories, so :not() is turned into an unknown pseudo-class and its rule skipped.
   */
  private static String withoutNegations(String css)
  {
    // The pattern is case-insensitive, so "a:NOT(.b) {}" becomes "a:-unsupported-not(.b) {}"; the
    // level factory then fails on that name and the rule is skipped.
    return css.replaceAll("(?i):not\\(", ":-unsupported-not(");
  }

  /** Parses the declarations of the text into the block (a style attribute's value). */
  public void buildStyleDeclaration(AbstractCSSStyleDeclaration declaration, String text) throws CSSException
  {
    // With no version the parser gets the custom level's factories; the declarations are still
    // parsed with the block's own metadata.
    Parser parser = createParser(null);
    // No base is passed, so URI values in a style attribute keep no base resource producer.
    parser.setDocumentHandler(new DeclarationHandler(declaration, declaration.getMetadata(), null));
    try
    {
      parser.parseStyleDeclaration(new InputSource(new StringReader(text)));
    }
    catch (IOException e)
    {
      // The IOException is wrapped because this method declares only CSSException.
      throw new CSSException(e);
    }
  }

  private static CSSMetadata metadata(String cssVersion)
  {
    // An unknown or null version gives the custom level's metadata instead of null, so the
    // handlers always have metadata to look up properties in.
    CSSMetadata md = CSSOptions.findMetadata(cssVersion);
    return md != null ? md : CustomCSS.INSTANCE;
  }

  private static Parser createParser(String cssVersion)
  {
    Parser parser = ParsingUtil.createParser(null);
    // The level string matches the choice made in metadata: a known version is kept, anything else
    // becomes the custom level's namespace.
    String level = cssVersion != null && CSSOptions.findMetadata(cssVersion) != null ? cssVersion : CustomCSS.INSTANCE.getNamespace();
    // The parser calls the SAC-extension factory interfaces; the adapters forward those calls to
    // this level's factories and turn their failures into parse errors.
    parser.setSelectorFactory(new SelectorFactoryAdapter((ExtendedSelectorFactory)SacSelectorFactory.getFactory(level)));
    parser.setConditionFactory(new ConditionFactoryAdapter(SacConditionFactory.getFactory(level)));
    return parser;
  }

  /** Sets the base of the URIs in the value, so they resolve against the style sheet. */
  private static void setBase(OCSSValue value, ResourceProducer base)
  {
    // A null base comes from style attributes; their values are left as parsed.
    if (base == null)
      return;
    if (value instanceof OCSSPrimitiveValue)
    {
      OCSSPrimitiveValue pv = (OCSSPrimitiveValue)value;
      // Only URI primitives get the base; other primitives are left untouched.
      if (pv.getPrimitiveType() == OCSSPrimitiveValue.CSS_URI)
        pv.setBaseResourceProducer(base);
    }
    else if (value instanceof OCSSValueList)
    {
      OCSSValueList list = (OCSSValueList)value;
      // Lists are walked recursively, so a URI nested in a list inside a list still gets the base.
      for (int i = 0; i < list.getLength(); i++)
        setBase(list.getProperty(i), base);
    }
  }

  // =========================================================================================
  // Document handlers
  // =========================================================================================

  /** Collects the declarations of a declaration block. */
  private static class DeclarationHandler implements DocumentHandlerExt
  {
    /**
     * The metadata of the CSS level, used both to find a property by name and to parse its value.
     */
    protected final CSSMetadata _mMetadata;
    /**
     * The style sheet's resource producer, set as the base of URI values; null for a style
     * attribute.
     */
    protected final ResourceProducer _mBase;
    /**
     * The block that parsed declarations go into; null means they are dropped, which
     * StyleSheetHandler uses outside rules and inside ignored at-rules.
     */
    private AbstractCSSStyleDeclaration _mDeclaration;

    DeclarationHandler(AbstractCSSStyleDeclaration declaration, CSSMetadata metadata, ResourceProducer base)
    {
      _mDeclaration = declaration;
      _mMetadata = metadata;
      _mBase = base;
    }

    protected void setDeclaration(AbstractCSSStyleDeclaration declaration)
    {
      _mDeclaration = declaration;
    }

    /**
     * Turns one declaration into a PropertyDecl on the current block when the level knows the
     * property and the value parses.
     */
    public void property(String name, LexicalUnit value, boolean important) throws CSSException
    {
      if (_mDeclaration == null || name == null || value == null)
        return;
      // Property names are matched in lower case with the English locale, so "COLOR" finds color
      // regardless of the default locale.
      Property p = _mMetadata.getPropertyFromName(name.toLowerCase(Locale.ENGLISH));
      if (p == null)
        return; // unknown properties are ignored
      try
      {
        // SAC's CSSException is a RuntimeException, so a value the property rejects lands in the
        // catch below and only this declaration is lost.
        OCSSValue v = p.parseValue(value, _mMetadata);
        setBase(v, _mBase);
        // addDecl sees declarations in source order, so any ordering between repeated properties
        // is left to the block.
        _mDeclaration.addDecl(new PropertyDecl(p, v, important));
      }
      catch (RuntimeException e)
      {
        // an invalid value drops the declaration
      }
    }

    public void property(String name, LexicalUnit value, boolean important, Locator locator)
    {
      // The locator overloads of this handler discard the locator and defer to the plain
      // overloads, so a subclass needs to override only those.
      property(name, value, important);
    }

    public void startDocument(InputSource source)
    {
    }

    public void endDocument(InputSource source)
    {
    }

    public void comment(String text)
    {
    }

    public void ignorableAtRule(String atRule)
    {
    }

    public void ignorableAtRule(String atRule, Locator locator)
    {
    }

    public void namespaceDeclaration(String prefix, String uri)
    {
    }

    public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI)
    {
    }

    public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI, Locator locator)
    {
      importStyle(uri, media, defaultNamespaceURI);
    }

    public void startMedia(SACMediaList media)
    {
    }

    public void startMedia(SACMediaList media, Locator locator)
    {
      startMedia(media);
    }

    public void endMedia(SACMediaList media)
    {
    }

    public void startPage(String name, String pseudoPage)
    {
    }

    public void startPage(String name, String pseudoPage, Locator locator)
    {
      startPage(name, pseudoPage);
    }

    public void endPage(String name, String pseudoPage)
    {
    }

    public void startFontFace()
    {
    }

    public void startFontFace(Locator locator)
    {
      startFontFace();
    }

    public void endFontFace()
    {
    }

    public void startSelector(SelectorList selectors)
    {
    }

    public void startSelector(SelectorList selectors, Locator locator)
    {
      startSelector(selectors);
    }

    public void endSelector(SelectorList selectors)
    {
    }

    public void charset(String characterEncoding, Locator locator)
    {
    }
  }

  /** Builds the rules of a style sheet. */
  private static class StyleSheetHandler extends DeclarationHandler
  {
    private final OCSSStyleSheet _mStyleSheet;
    private OCSSMediaRule _mMediaRule;
    private int _mIgnoredDepth;
    private List<Selector> _mSelectors;
    private DefaultOCSSStyleDeclaration _mStyle;

    StyleSheetHandler(OCSSStyleSheet styleSheet, CSSMetadata metadata)
    {
      // No declaration block is set until the first selector starts, so declarations the parser
      // reports outside any style rule are dropped.
      super(null, metadata, styleSheet.getResourceProducer());
      _mStyleSheet = styleSheet;
    }

    public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI)
    {
      // Imports are added as rules in the order they appear; a media list becomes text such as
      // "screen, print", or null when empty.
      _mStyleSheet.addRule(new OCSSImportRuleImpl(_mStyleSheet, uri, mediaText(media)));
    }

    public void startMedia(SACMediaList media)
    {
      // Style rules ended before endMedia go into this media rule instead of the sheet.
      _mMediaRule = new OCSSMediaRule(_mStyleSheet, mediaText(media));
    }

    public void endMedia(SACMediaList media)
    {
      // The media rule is added when it ends, after all its rules, so it sits in the sheet among
      // the rules ended around it.
      if (_mMediaRule != null)
        _mStyleSheet.addRule(_mMediaRule);
      _mMediaRule = null;
    }

    public void startPage(String name, String pseudoPage)
    {
      // A counter rather than a flag, so the depth stays right if these at-rules nest; any depth
      // above zero suppresses style rules.
      _mIgnoredDepth++;
    }

    public void endPage(String name, String pseudoPage)
    {
      _mIgnoredDepth--;
    }

    public void startFontFace()
    {
      _mIgnoredDepth++;
    }

    public void endFontFace()
    {
      _mIgnoredDepth--;
    }

    public void startSelector(SelectorList selectors)
    {
      // Only selectors that are ContentSelector instances are kept; a rule whose selectors all
      // fall out is dropped at endSelector.
      _mSelectors = new ArrayList<Selector>();
      for (int i = 0; selectors != null && i < selectors.getLength(); i++)
      {
        Selector s = selectors.item(i);
        if (s instanceof ContentSelector)
          _mSelectors.add(s);
      }
      // Each rule gets a fresh block built for the sheet's target version.
      _mStyle = new DefaultOCSSStyleDeclaration(_mStyleSheet.getTargetCSSVersion());
      // Inside @page or @font-face the block is not made current, so the rule's declarations are
      // discarded.
      setDeclaration(_mIgnoredDepth > 0 ? null : _mStyle);
    }

    public void endSelector(SelectorList selectors)
    {
      // A rule is added only outside ignored at-rules and only when at least one selector survived
      // the filter.
      if (_mIgnoredDepth == 0 && _mSelectors != null && !_mSelectors.isEmpty())
      {
        OCSSStyleRule rule = new OCSSStyleRule(_mStyleSheet, _mSelectors, _mStyle);
        if (_mMediaRule != null)
          _mMediaRule.addRule(rule);
        else
          _mStyleSheet.addRule(rule);
      }
      // Resetting here makes declarations between rules fall through to the null block again.
      _mSelectors = null;
      _mStyle = null;
      setDeclaration(null);
    }

    private static String mediaText(SACMediaList media)
    {
      // Null stands for no media restriction rather than an empty string.
      if (media == null || media.getLength() == 0)
        return null;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < media.getLength(); i++)
      {
        if (sb.length() > 0)
          sb.append(", ");
        sb.append(media.item(i));
      }
      return sb.toString();
    }
  }

  // =========================================================================================
  // Factory adapters: the parser's extended factory interfaces onto the designer's factories
  // =========================================================================================

  /** The node type the designer's sibling selectors take (any node). */
  private static final short ANY_NODE_TYPE = 201;

  /**
   * A selector the designer does not support is a parse error of its rule: the parser reports
   * it and skips the rule, as CSS says, instead of giving up the whole style sheet.
   */
  private static CSSParseException skip(RuntimeException e)
  {
    // A CSSParseException passes through as it is; any other failure is wrapped with no URI and
    // line and column -1, and a null message becomes the text "null".
    return e instanceof CSSParseException ? (CSSParseException)e : new CSSParseException(String.valueOf(e.getMessage()), null, -1, -1);
  }

  private static class SelectorFactoryAdapter implements SelectorFactoryExt
  {
    private final ExtendedSelectorFactory _mFactory;

    SelectorFactoryAdapter(ExtendedSelectorFactory factory)
    {
      _mFactory = factory;
    }

    public ElementSelector createElementSelector(String namespaceURI, String localName, Locator locator)
    {
      try
      {
        // Goes through the two-argument overload so the "*" name is mapped to a nameless selector
        // here too.
        return createElementSelector(namespaceURI, localName);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public ElementSelector createPseudoElementSelector(String namespaceURI, String pseudoName, Locator locator, boolean doubleColon)
    {
      try
      {
        // The locator and the double-colon flag are dropped; the level factory takes only
        // namespace and name.
        return _mFactory.createPseudoElementSelector(namespaceURI, pseudoName);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    /** The element part the parser adds for a selector without one (".a", "#b"): any node. */
    public ElementSelector createSyntheticElementSelector()
    {
      try
      {
        // Null namespace and name give the same selector as "*" does in createElementSelector.
        return _mFactory.createElementSelector(null, null);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public SiblingSelector createGeneralAdjacentSelector(short nodeType, Selector child, SimpleSelector adjacent)
    {
      try
      {
        // The parser's node type is replaced by the designer's any-node type, for both general and
        // direct siblings.
        return _mFactory.createIndirectAdjacentSelector(ANY_NODE_TYPE, child, adjacent);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public ConditionalSelector createConditionalSelector(SimpleSelector selector, Condition condition)
    {
      try
      {
        return _mFactory.createConditionalSelector(selector, condition);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public SimpleSelector createAnyNodeSelector()
    {
      try
      {
        return _mFactory.createAnyNodeSelector();
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public SimpleSelector createRootNodeSelector()
    {
      try
      {
        return _mFactory.createRootNodeSelector();
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public NegativeSelector createNegativeSelector(SimpleSelector selector)
    {
      try
      {
        return _mFactory.createNegativeSelector(selector);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public ElementSelector createElementSelector(String namespaceURI, String tagName)
    {
      // "*" is the element selector without a name
      try
      {
        // "*" maps to a null name, so "*.a" and ".a" give the same element part.
        return _mFactory.createElementSelector(namespaceURI, "*".equals(tagName) ? null : tagName);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public CharacterDataSelector createTextNodeSelector(String data)
    {
      try
      {
        return _mFactory.createTextNodeSelector(data);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public CharacterDataSelector createCDataSectionSelector(String data)
    {
      try
      {
        return _mFactory.createCDataSectionSelector(data);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public ProcessingInstructionSelector createProcessingInstructionSelector(String target, String data)
    {
      try
      {
        return _mFactory.createProcessingInstructionSelector(target, data);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public CharacterDataSelector createCommentSelector(String data)
    {
      try
      {
        return _mFactory.createCommentSelector(data);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public ElementSelector createPseudoElementSelector(String namespaceURI, String pseudoName)
    {
      try
      {
        return _mFactory.createPseudoElementSelector(namespaceURI, pseudoName);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    /** The parser gives "p:before" as p and a pseudo-element descendant; the designer as a child. */
    public DescendantSelector createDescendantSelector(Selector parent, SimpleSelector descendant)
    {
      // "p:before" is built as a child selector with the pseudo-element as child, so it matches
      // through the same path as "p > x".
      if (descendant.getSelectorType() == Selector.SAC_PSEUDO_ELEMENT_SELECTOR)
        return _mFactory.createChildSelector(parent, descendant);
      try
      {
        return _mFactory.createDescendantSelector(parent, descendant);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public DescendantSelector createChildSelector(Selector parent, SimpleSelector child)
    {
      try
      {
        return _mFactory.createChildSelector(parent, child);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public SiblingSelector createDirectAdjacentSelector(short nodeType, Selector child, SimpleSelector directAdjacent)
    {
      try
      {
        // Same node-type substitution as for general siblings.
        return _mFactory.createDirectAdjacentSelector(ANY_NODE_TYPE, child, directAdjacent);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }
  }

  private static class ConditionFactoryAdapter implements ConditionFactoryExt
  {
    private final ExtendedConditionFactory _mFactory;

    ConditionFactoryAdapter(ExtendedConditionFactory factory)
    {
      _mFactory = factory;
    }

    public AttributeCondition createClassCondition(String namespaceURI, String value, Locator locator)
    {
      try
      {
        // This locator overload and the two-argument createClassCondition below call the same
        // factory method.
        return _mFactory.createClassCondition(namespaceURI, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createIdCondition(String value, Locator locator)
    {
      try
      {
        return _mFactory.createIdCondition(value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createPseudoClassCondition(String namespaceURI, String value, Locator locator, boolean doubleColon)
    {
      try
      {
        // Goes through the two-argument overload so structural names become positional conditions
        // here too.
        return createPseudoClassCondition(namespaceURI, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public LangCondition createLangCondition(String lang, Locator locator)
    {
      try
      {
        return _mFactory.createLangCondition(lang);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createPrefixAttributeCondition(String localName, String namespaceURI, boolean specified, String value)
    {
      try
      {
        // The SAC-extension prefix ("^="), suffix ("$=") and substring ("*=") conditions map to
        // the designer's begins-exactly, ends-exactly and contains conditions.
        return _mFactory.createBeginsExactlyAttributeCondition(localName, namespaceURI, specified, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createSuffixAttributeCondition(String localName, String namespaceURI, boolean specified, String value)
    {
      try
      {
        return _mFactory.createEndsExactlyAttributeCondition(localName, namespaceURI, specified, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createSubstringAttributeCondition(String localName, String namespaceURI, boolean specified, String value)
    {
      try
      {
        return _mFactory.createContainsAttributeCondition(localName, namespaceURI, specified, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public CombinatorCondition createAndCondition(Condition first, Condition second)
    {
      try
      {
        return _mFactory.createAndCondition(first, second);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public CombinatorCondition createOrCondition(Condition first, Condition second)
    {
      try
      {
        return _mFactory.createOrCondition(first, second);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public NegativeCondition createNegativeCondition(Condition condition)
    {
      try
      {
        return _mFactory.createNegativeCondition(condition);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public PositionalCondition createPositionalCondition(int position, boolean typeNode, boolean type)
    {
      try
      {
        return _mFactory.createPositionalCondition(position, typeNode, type);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createAttributeCondition(String localName, String namespaceURI, boolean specified, String value)
    {
      try
      {
        return _mFactory.createAttributeCondition(localName, namespaceURI, specified, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createIdCondition(String value)
    {
      try
      {
        return _mFactory.createIdCondition(value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public LangCondition createLangCondition(String lang)
    {
      try
      {
        return _mFactory.createLangCondition(lang);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createOneOfAttributeCondition(String localName, String namespaceURI, boolean specified, String value)
    {
      try
      {
        return _mFactory.createOneOfAttributeCondition(localName, namespaceURI, specified, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createBeginHyphenAttributeCondition(String localName, String namespaceURI, boolean specified, String value)
    {
      try
      {
        return _mFactory.createBeginHyphenAttributeCondition(localName, namespaceURI, specified, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public AttributeCondition createClassCondition(String namespaceURI, String value)
    {
      try
      {
        return _mFactory.createClassCondition(namespaceURI, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    /**
     * The structural pseudo-classes (:first-child, :last-child, :only-child, :empty, :root,
     * :nth-child() and kin) become positional conditions; any other name is a pseudo-class of
     * the CSS level.
     */
    public AttributeCondition createPseudoClassCondition(String namespaceURI, String value)
    {
      // The name is trimmed and lower-cased only for the structural check; an empty string stands
      // for null so the checks below cannot fail on it.
      String name = value == null ? "" : value.trim().toLowerCase(Locale.ENGLISH);
      Condition structural;
      try
      {
        // A malformed :nth-*() argument throws here and is wrapped, so only that rule is skipped.
        structural = structural(name);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
      // A structural condition that is already an attribute condition is returned as it is; any
      // other is wrapped so the parser can use it where it expects a pseudo-class.
      if (structural instanceof AttributeCondition)
        return (AttributeCondition)structural;
      if (structural != null)
        return new StructuralPseudoClass((oracle.jdevimpl.webapp.model.css.ContentCondition)structural, name);
      try
      {
        // Non-structural names are passed on with their original case and spacing.
        return _mFactory.createPseudoClassCondition(namespaceURI, value);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    /**
     * Returns the condition for a structural pseudo-class name, or null when the name is not
     * structural; only functional names starting with "nth-" are parsed further.
     */
    private Condition structural(String name)
    {
      if (name.equals("first-child"))
        return _mFactory.createPositionalCondition(0, false, false);
      // Position 0 means the first child and -1 the last, counted from the end.
      if (name.equals("last-child"))
        return _mFactory.createPositionalCondition(-1, false, false);
      if (name.equals("root"))
        return _mFactory.createStructuralCondition((short)1, 0, 0, true, false);
      if (name.equals("empty"))
        return _mFactory.createStructuralCondition((short)2, 0, 0, true, false);
      if (name.equals("only-child"))
        return _mFactory.createStructuralCondition((short)5, 0, 0, true, false);
      int paren = name.indexOf('(');
      if (paren > 0 && name.endsWith(")"))
      {
        String fn = name.substring(0, paren);
        // Spaces are removed, so "2n + 1" becomes "2n+1"; the name is already lower case, so
        // "2N+1" is read the same way.
        String arg = name.substring(paren + 1, name.length() - 1).replace(" ", "");
        // nth-child and nth-of-type count from the start; nth-last-child and nth-last-of-type from
        // the end, and the of-type forms count siblings of the same type only.
        boolean fromStart = fn.equals("nth-child") || fn.equals("nth-of-type");
        boolean ofType = fn.endsWith("of-type");
        if (fn.startsWith("nth-"))
        {
          int[] ab = parseNth(arg);
          if (ab == null)
            throw new CSSException(CSSException.SAC_SYNTAX_ERR, "Invalid :" + name, null);
          int a = ab[0];
          int b = ab[1];
          // without a repeat the position is 0-based from the start, 1-based from the end
          int position = a == 0 && fromStart ? b - 1 : b;
          return _mFactory.createStructuralCondition((short)3, position, a, fromStart, ofType);
        }
      }
      return null;
    }

    /** a and b of "an+b", "odd", "even" or a number; null when invalid. */
    private static int[] parseNth(String arg)
    {
      try
      {
        // odd and even are checked before the search for 'n', since "even" contains an n.
        if (arg.equals("odd"))
          return new int[] { 2, 1 };
        if (arg.equals("even"))
          return new int[] { 2, 2 };
        int n = arg.indexOf('n');
        if (n < 0)
          return new int[] { 0, Integer.parseInt(arg.startsWith("+") ? arg.substring(1) : arg) };
        String as = arg.substring(0, n);
        // The part before n is the step: "" or "+" is 1 and "-" is -1, so "-n+3" gives a=-1, b=3;
        // "3n-2" gives a=3, b=-2.
        int a = as.equals("") || as.equals("+") ? 1 : as.equals("-") ? -1 : Integer.parseInt(as);
        String bs = arg.substring(n + 1);
        int b = bs.equals("") ? 0 : Integer.parseInt(bs.startsWith("+") ? bs.substring(1) : bs);
        return new int[] { a, b };
      }
      catch (NumberFormatException e)
      {
        // Any text that is not a number where one is needed ("xn", "2n+x") gives null, which
        // structural turns into a syntax error.
        return null;
      }
    }

    public Condition createOnlyChildCondition()
    {
      try
      {
        return _mFactory.createOnlyChildCondition();
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public Condition createOnlyTypeCondition()
    {
      try
      {
        return _mFactory.createOnlyTypeCondition();
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }

    public ContentCondition createContentCondition(String data)
    {
      try
      {
        return _mFactory.createContentCondition(data);
      }
      catch (RuntimeException e)
      {
        throw skip(e);
      }
    }
  }

  /**
   * A structural condition written as a pseudo-class (":first-child"): the parser takes
   * pseudo-classes as attribute conditions, so the positional condition is given in that form.
   */
  private static class StructuralPseudoClass extends oracle.jdevimpl.webapp.model.css.ContentCondition
    implements AttributeCondition
  {
    private final oracle.jdevimpl.webapp.model.css.ContentCondition _mCondition;
    private final String _mName;

    StructuralPseudoClass(oracle.jdevimpl.webapp.model.css.ContentCondition condition, String name)
    {
      _mCondition = condition;
      _mName = name;
    }

    public boolean match(oracle.jdevimpl.webapp.model.content.dom.ONode node, CSSValues currentValues,
                         CascadingContext<oracle.jdevimpl.webapp.model.content.dom.ONode> provider)
    {
      // Matching, dynamic pseudo-classes and specificity are all those of the wrapped condition,
      // so wrapping changes nothing in the cascade.
      return _mCondition.match(node, currentValues, provider);
    }

    public boolean match(org.w3c.dom.Node node, CSSValues currentValues, CascadingContext<org.w3c.dom.Node> provider)
    {
      return _mCondition.match(node, currentValues, provider);
    }

    public int getDynamicPseudoClasses()
    {
      return _mCondition.getDynamicPseudoClasses();
    }

    public int getConditionSpecificity()
    {
      return _mCondition.getConditionSpecificity();
    }

    protected int getHashCode()
    {
      // Hash and equality both come from the wrapped condition, not the name, so two wrappers of
      // equal conditions are equal.
      return _mCondition.hashCode();
    }

    protected boolean equalsImpl(oracle.jdevimpl.webapp.model.css.ContentCondition other)
    {
      return other instanceof StructuralPseudoClass && _mCondition.equals(((StructuralPseudoClass)other)._mCondition);
    }

    public short getConditionType()
    {
      // Reported as a pseudo-class condition with no attribute name, so getValue gives the
      // pseudo-class name such as "first-child".
      return SAC_PSEUDO_CLASS_CONDITION;
    }

    public String getNamespaceURI()
    {
      return null;
    }

    public String getLocalName()
    {
      return null;
    }

    public boolean getSpecified()
    {
      return true;
    }

    public String getValue()
    {
      return _mName;
    }

    public String toString()
    {
      // Prints the name with its colon, as in ":nth-child(2n+1)".
      return ":" + _mName;
    }
  }
}
