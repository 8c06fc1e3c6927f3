/*
 * Loads and caches the CSS style sheets used for styling: a built-in user agent sheet, a user
 * sheet, and sheets parsed through SacDocumentBuilder from URLs, streams, strings or resource
 * producers. Subclasses supply getCSSValuesAssigner for their node type. User agent sheets are
 * cached per CSS metadata level in a static WeakCache and per instance in a field. Producer-based
 * sheets are cached in static WeakCaches keyed by level plus metadata URI. When Debug.DEBUG_CSS is
 * set, the cached sheets are bypassed and parsed again. Parse failures are caught and produce a
 * null sheet rather than an exception.
 */
package oracle.jdevimpl.webapp.model.css;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import oracle.ide.natives.accessibility.HighContrast;
import oracle.javatools.util.WeakCache;
import oracle.jdevimpl.webapp.model.css.customlevel.CustomCSS;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRuleImpl;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheetSource;
import oracle.jdevimpl.webapp.model.producer.ResourceFileResourceProducer;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.model.producer.UrlResourceProducer;
import oracle.jdevimpl.webapp.util.Debug;

import org.w3c.css.sac.InputSource;

public abstract class CSSManager<NodeType> {
    /**
     * Lookup order is the instance field, then the static per-level cache (unless debugging), then
     * ua.css loaded from the classpath next to CSSManager.
     */
    protected OCSSStyleSheet getUserAgentStyle() {

        if( userAgentStyle == null ) {
            if( !Debug.DEBUG_CSS ) {
                // first attempt to get the cached one ...
                 userAgentStyle =
                    userAgentStyles.get( getUsedCSSLevel() );
            }
            if( userAgentStyle == null ) {

                // The stream is closed by the stream loader. The URL only tells the parser where
                // the sheet came from.
                InputStream uaIS = RESOURCE_CLASS.getResourceAsStream( USER_AGENT_STYLE );
                URL uaURL = RESOURCE_CLASS.getResource( USER_AGENT_STYLE );
                userAgentStyle = loadStyle( USER_AGENT_TITLE, uaIS, uaURL,
                                            getUsedCSSLevel().getNamespace() );
                // In high-contrast mode, a scratch sheet imports the normal sheet first and
                // uahc.css second, both for screen media. Later rules of equal weight win in CSS,
                // so the high-contrast rules take effect over the base ones.
                if( HighContrast.isHighContrastModeEnabled() ) {

                    InputStream uaIS1 = RESOURCE_CLASS.getResourceAsStream( USER_AGENT_HIGH_CONTRAST_STYLE );
                    URL uaURL1 = RESOURCE_CLASS.getResource( USER_AGENT_HIGH_CONTRAST_STYLE );
                    OCSSStyleSheet userAgentHCStyle = loadStyle( USER_AGENT_HIGH_CONTRAST_TITLE, uaIS1, uaURL1,
                                                                getUsedCSSLevel().getNamespace() );

                    OCSSStyleSheet extendedUserAgentStyle = OCSSStyleSheet.createScratchStyleSheet( USER_AGENT_TITLE,
                                                                        getUsedCSSLevel().getNamespace() );

                    OCSSImportRule importRule = new OCSSImportRuleImpl( extendedUserAgentStyle, userAgentStyle );
                    importRule.setMedia( "screen" );
                    extendedUserAgentStyle.addRule( importRule );
                    OCSSImportRule importRule1 = new OCSSImportRuleImpl( extendedUserAgentStyle, userAgentHCStyle );
                    importRule1.setMedia( "screen" );
                    extendedUserAgentStyle.addRule( importRule1 );
                    userAgentStyle = extendedUserAgentStyle;
                }
                // Stored by level, so other managers at the same level reuse it. The high-contrast
                // choice made at load time stays in the cached sheet.
                userAgentStyles.put( getUsedCSSLevel(), userAgentStyle );
            }

        }

        return userAgentStyle;
    }

    /**
     * Prefers the sheet from the configured source and otherwise loads defaultUser.css through the
     * cached producer path. The result is kept until setUserStyleSource or a full reset.
     */
    public OCSSStyleSheet getUserStyle() {
        if( userStyle == null ) {
            if( userStyleSource != null ) {
                userStyle = userStyleSource.getStyleSheet();
            }
            if( userStyle == null ) {
                ResourceFileResourceProducer userStyleResource = new ResourceFileResourceProducer( RESOURCE_CLASS, DEFAULT_USER_STYLE );
                userStyle = loadStyle( "Default User Style",
                                         userStyleResource,
                                         getUsedCSSLevel().getNamespace() );
            }
        }

        return userStyle;
    }

    /** Set the style sheet for user styles. */
    public void setUserStyle( OCSSStyleSheet us ) {
        userStyle = us;
    }

    /** Set the style sheet source for user styles.  If null, a
        default user style sheet is used. */
    public void setUserStyleSource( OCSSStyleSheetSource usSource ) {
        // Clearing the cached sheet forces the next getUserStyle to read from the new source.
        userStyle = null;
        userStyleSource = usSource;
    }

    public CSSMetadata getUsedCSSLevel() {
        // Defaults lazily to CustomCSS.INSTANCE when no level has been set.
        if( m_CSSMetadataLevel == null ) {
            m_CSSMetadataLevel = CustomCSS.INSTANCE;
        }
        return m_CSSMetadataLevel;
    }

    public void setUsedCSSLevel( CSSMetadata level ) {
        // Dropping the instance user agent sheet makes the next call resolve it for the new level.
        // The user sheet is kept.
        m_CSSMetadataLevel = level;
        // clean caches ...
        userAgentStyle = null;
    }

    /**
     * Cleans up the cache.
     * @param documenStateOnly if true, the user agent and user style sheets are kept
     */
    public void reset( boolean documenStateOnly ) {
        // Passing true leaves both cached sheets in place.
        if( documenStateOnly ) return;
        userAgentStyle = null;
        userStyle = null;
    }

    public abstract CSSValuesAssigner<NodeType> getCSSValuesAssigner( NodeType node,
                                                                      String targetMetadataURI );

    public static final Class RESOURCE_CLASS = CSSManager.class;

    /**
     * An IOException from opening the URL yields null. The stream is closed again in finally,
     * where any second-close error is ignored.
     */
    public static OCSSStyleSheet loadStyle( String title, URL url, String cssLevel ) {
        InputStream is = null;
        OCSSStyleSheet style = null;
        try {
            is = url.openStream();
            style = loadStyle( title, is, url, cssLevel );
        }
        catch( IOException ioe ) { }
        finally {
            try { if( is != null ) is.close(); }
            catch( Exception exc ) { }
        }

        return style;

    }

    /**
     * Wraps the class and path in a producer so the sheet goes through the producer cache. Any
     * exception gives null.
     */
    public static OCSSStyleSheet loadStyle( String title, Class resourceClass, String resourePath, String cssLevel ) {
        OCSSStyleSheet style = null;
        try {
            ResourceProducer resourceProducer = new ResourceFileResourceProducer( resourceClass, resourePath );
            style =
                loadStyle( title, resourceProducer, cssLevel );
        }
        catch( Exception exc ) {
        }
        return style;
    }

    public static OCSSStyleSheet loadStyle( String title, InputStream is, URL url, String cssLevel ) {
        // Uses the fixed default metadata URI as the sheet's target namespace.
        return loadStyle( title, is, url, "http://www.oracle.com/ns/jdev/unknown", cssLevel );
    }

    public static OCSSStyleSheet loadStyle(
             String title,
             ResourceProducer styleResoruce,
             String cssLevel ) {

         return loadStyle(
             title,
             styleResoruce,
             "http://www.oracle.com/ns/jdev/unknown",
             cssLevel );
    }

    public static OCSSStyleSheet loadStyle(
            String title,
            String styleSheetValue,
            String cssLevel
        ) {
        // A string-based sheet has no location and is never cached.
        OCSSStyleSheet style = new OCSSStyleSheet( title, cssLevel, new UrlResourceProducer( (URL)null ));
        style.setTargetNamespace( "http://www.oracle.com/ns/jdev/unknown");

        try {
            final InputSource source = new InputSource( new StringReader( styleSheetValue ) );
            SacDocumentBuilder.INSTANCE.buildStyleSheet( style, source );
        }
        catch(Exception ex) {
            style = null;
        }

        return style;
    }


    /**
     * Closes the stream whether parsing succeeds or not. The URL, when present, becomes the parser
     * source's URI.
     */
    public static OCSSStyleSheet loadStyle( String title, InputStream is, URL url,
                                            String metadataURI, String cssLevel ) {
        OCSSStyleSheet style = new OCSSStyleSheet( title, cssLevel, url );
        style.setTargetNamespace( metadataURI );

        try {
            try {
                final Reader reader = new InputStreamReader( is );
                final InputSource source = new InputSource( reader );
                if( url != null ) source.setURI( url.toExternalForm() );
                SacDocumentBuilder.INSTANCE.buildStyleSheet( style, source );
            }
            finally {
                is.close();
            }
        }
        catch( Exception ex ) {
            style = null;
        }

        return style;
    }

    public static OCSSStyleSheet loadStyle(
             String title,
             ResourceProducer styleResource,
             String metadataURI,
             String cssLevel ) {
        return loadStyle( title, null, styleResource, metadataURI, cssLevel );
    }

    public static OCSSStyleSheet loadStyle(
            String title,
            String href,
            ResourceProducer styleResource,
            String metadataURI,
            String cssLevel ) {
        // The cache key is the plain concatenation of level and URI: level css3 with URI urn:x
        // gives css3urn:x.
        String hashKey = cssLevel + metadataURI;
        WeakCache<ResourceProducer, OCSSStyleSheet> cache =
            getStyleCache( hashKey );
        OCSSStyleSheet style = cache.get( styleResource );
        if( !Debug.DEBUG_CSS && style != null ) return style;

        style = new OCSSStyleSheet( title, cssLevel, styleResource );
        style.setTargetNamespace( metadataURI );
        // href is null when the four-argument overload is used.
        style.setHref( href );
        try {
            SacDocumentBuilder.INSTANCE.buildStyleSheet( style );
        }
        catch( Exception ex ) {
            style = null;
        }

        cache.put( styleResource, style );
        return style;
    }

    /**
     * Creates the per-key cache on first use. On later calls it removes every entry whose producer
     * reports isExpired, so those sheets are parsed again. Expired keys are collected during the
     * scan and removed after it.
     */
    private static WeakCache<ResourceProducer, OCSSStyleSheet> getStyleCache(String key) {
        WeakCache<ResourceProducer, OCSSStyleSheet> styleCache = s_StyleSheetCache.get(key);
        if( styleCache == null ) {
            styleCache = new WeakCache<ResourceProducer, OCSSStyleSheet>();
            s_StyleSheetCache.put( key, styleCache );
        }
        else {
            // trim those that are out of date ...
            LinkedList<ResourceProducer> expired = new LinkedList<ResourceProducer>();
            for( ResourceProducer rp:styleCache.keys()) {
                if( rp.isExpired() ) {
                    expired.add(rp);
                }
            }
            for( ResourceProducer rp:expired ) {
                styleCache.remove( rp );
            }
        }
        return styleCache;
    }


    private static final String USER_AGENT_TITLE = "Browser style sheet";
    private static final String USER_AGENT_STYLE = "ua.css";

    private static final String USER_AGENT_HIGH_CONTRAST_STYLE = "uahc.css";
    private static final String USER_AGENT_HIGH_CONTRAST_TITLE = "Browser high contrast style sheet";

    private static final String DEFAULT_USER_STYLE = "defaultUser.css";

    /**
     * Shared by all managers and keyed by metadata level.
     */
    private static WeakCache<CSSMetadata, OCSSStyleSheet> userAgentStyles =
        new WeakCache<CSSMetadata, OCSSStyleSheet>();
    private static Map<String, WeakCache<ResourceProducer, OCSSStyleSheet>> s_StyleSheetCache =
        new HashMap<String, WeakCache<ResourceProducer, OCSSStyleSheet>>();

    /**
     * Per-instance copy of the user agent sheet, cleared by setUsedCSSLevel and by a full reset.
     */
    private OCSSStyleSheet userAgentStyle;
    private OCSSStyleSheetSource userStyleSource;
    private OCSSStyleSheet userStyle;
    private CSSMetadata m_CSSMetadataLevel;

    public static final String USER_AGENT_COUNTER = "_user-agent-counter";
}
