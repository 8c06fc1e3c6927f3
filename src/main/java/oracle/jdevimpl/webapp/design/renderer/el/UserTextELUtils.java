/*
 * Supplies placeholder values and display text for EL expressions at design time.
 * generateUserTextData picks a sample value for an expected type from a static table of per-type
 * providers. It falls back to the caller's DataProvider and then to the default string; all
 * defaults are read once from the message resources when the class loads. The text methods scan a
 * string for "#{...}" segments and either replace each one (substituteInExpression) or shorten it
 * (abbreviateExpression), and shortenExpression chooses between them from the user's visual
 * options.
 */
package oracle.jdevimpl.webapp.design.renderer.el;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;

public final class UserTextELUtils {
    /**
     * Returns the object given at construction on every call, so all users of one provider share
     * that same instance.
     */
    public final static class StandardDataProvider implements DataProvider {
        public StandardDataProvider(Object data) {
            this.data = data;
        }
        
        public Object getData() {
            return(data);
        }
        
        private final Object data;
    }
    
    public final static class DateProvider implements DataProvider {
        /**
         * Builds a new Date from the current time on each call, so two calls can return different
         * values.
         */
        public Object getData() {
            return(Calendar.getInstance().getTime());
        }
    }

    /**
     * Parsed with Double.valueOf during class initialization; a message that is not a number makes
     * loading this class fail with NumberFormatException.
     */
    private final static Number DEFAULT_NUMBER_DATA =
        Double.valueOf(DesignTimeMessagesArb.getString(34));

    /**
     * Only the first character of the message is kept; an empty message makes charAt throw during
     * class initialization.
     */
    private final static Character DEFAULT_CHARACTER_DATA =
        DesignTimeMessagesArb.getString(35).charAt(0);

    private final static String DEFAULT_STRING_DATA =
        DesignTimeMessagesArb.getString(33);
        
    public interface DataProvider extends Serializable {
        Object getData();
    }
    
    public final static DataProvider NUMBER_DATA_PROVIDER =
        new StandardDataProvider(DEFAULT_NUMBER_DATA);
    public final static DataProvider CHARACTER_DATA_PROVIDER =
        new StandardDataProvider(DEFAULT_CHARACTER_DATA);
    public final static DataProvider STRING_DATA_PROVIDER =
        new StandardDataProvider(DEFAULT_STRING_DATA);
    public final static DataProvider DATE_DATA_PROVIDER =
        new DateProvider();

    /**
     * Keys are both boxed and primitive classes, and lookups are exact, so subclasses and unlisted
     * types such as Byte or Boolean find nothing here.
     */
    private static HashMap<Class<?>, DataProvider> _defaultData =
        new HashMap<Class<?>, DataProvider>();
    
    static {
        _defaultData.put(String.class, STRING_DATA_PROVIDER);
        _defaultData.put(Double.class, NUMBER_DATA_PROVIDER);
        _defaultData.put(Double.TYPE, NUMBER_DATA_PROVIDER);
        _defaultData.put(Float.class, NUMBER_DATA_PROVIDER);
        _defaultData.put(Float.TYPE, NUMBER_DATA_PROVIDER);
        _defaultData.put(Long.class, NUMBER_DATA_PROVIDER);
        _defaultData.put(Long.TYPE, NUMBER_DATA_PROVIDER);
        _defaultData.put(Integer.class, NUMBER_DATA_PROVIDER);
        _defaultData.put(Integer.TYPE, NUMBER_DATA_PROVIDER);
        _defaultData.put(Short.class, NUMBER_DATA_PROVIDER);
        _defaultData.put(Short.TYPE, NUMBER_DATA_PROVIDER);
        _defaultData.put(Character.class, CHARACTER_DATA_PROVIDER);
        _defaultData.put(Character.TYPE, CHARACTER_DATA_PROVIDER);
    }
    
    /**
     * Tries, in order, the table default for expectedType, then dataProvider, then the string
     * default. For example, int.class yields the number default even when a provider is passed,
     * while Object.class yields the provider's data, or the string default when the provider is
     * null or returns null.
     */
    public static Object generateUserTextData(Class<?> expectedType,
                                              DataProvider dataProvider) {
        Object userTextData = null;
        
        if (expectedType != null) {
            userTextData = _getDefaultData(expectedType);
        }
        
        if (userTextData == null) {
            if (dataProvider != null) {
                userTextData = dataProvider.getData();
            }
        }

        if (userTextData == null) {
            userTextData = _getDefaultData(String.class);
        }
        return userTextData;
    }

    /**
     * The exact-key lookup runs first; only after it misses is any Date subclass, such as
     * java.sql.Timestamp, given the current time. Every other type gets null.
     */
    private static Object _getDefaultData(Class<?> dataType) {
        
        DataProvider dataProvider = _defaultData.get(dataType);
        if ( dataProvider != null ) {
            return dataProvider.getData();
        }
        if (Date.class.isAssignableFrom(dataType)){
            return DATE_DATA_PROVIDER.getData();
        }
        return null;
    }
    
    private static final String EL_START = "#{";
    private static final String EL_FILLER_ELLIPSES = "...";
    private static final String EL_END = "}";

    /**
     * Replaces each "#{" segment, up to the first '}' after the scan position, with
     * substituteText, or drops it when substituteText is null; text outside the segments is kept.
     * The input is trimmed first and must not be null. Example: " Total: #{bean.sum} units" with
     * "X" becomes "Total: X units".
     */
    public static String substituteInExpression(String originalExpression,
                                                String substituteText) {

        originalExpression = originalExpression.trim();
        StringBuffer newExpression = new StringBuffer();
        int startPos    = 0;
        int beginPos    = 0;
        int endPos      = 0;
        
        while ( true ) {
            
            beginPos = originalExpression.indexOf(EL_START, startPos);
            // Both searches start at startPos, so a '}' that comes before the next "#{", or a "#{"
            // with no later '}', ends the loop and the rest is copied unchanged.
            endPos   = originalExpression.indexOf(EL_END, startPos);
            
            if (beginPos == -1 || endPos == -1 || endPos <= beginPos) {
                break;
            }
            
            newExpression.append(originalExpression.substring(startPos,
                                                              beginPos));
            
            if (substituteText != null) {  
                newExpression.append(substituteText);
            }
            // Moves past the closing brace so that the next search starts after this segment.
            startPos = endPos + 1;
        }
        newExpression.append(originalExpression.substring(startPos));

        return newExpression.toString();
    }

    public static String shortenExpression(String oldExpression) {

        // Style 0 leaves the text unchanged, 3 substitutes the default string, and 2 strips the
        // expressions; missing options or any other style fall through to abbreviation.
        VisualOptions options = VisualOptions.getOptions();
        if ( options != null ) {
            int displayStyle = options.getElExprDisplayStyle();
            if ( displayStyle == 0 ) {
                return oldExpression;
            }
            if ( displayStyle == 3 ) {
                return substituteInExpression(oldExpression, DEFAULT_STRING_DATA);
            }
            if ( displayStyle == 2 ) {
                return substituteInExpression(oldExpression, null);
            }
        }
        return abbreviateExpression(oldExpression);
    }

    /**
     * Uses the same scan as substituteInExpression, but puts each segment's shortened form in its
     * place. Example: "Hi #{user.name}!" becomes "Hi #{...name}!".
     */
    public static String abbreviateExpression(String oldExpression) {

        oldExpression = oldExpression.trim();
        StringBuffer newExpression = new StringBuffer();
        int startPos    = 0;
        int beginPos    = 0;
        int endPos      = 0;
        
        while ( true ) {
            
            beginPos = oldExpression.indexOf(EL_START, startPos);
            endPos   = oldExpression.indexOf(EL_END, startPos);
            
            if (beginPos == -1 || endPos == -1 || endPos <= beginPos) {
                break;
            }
            
            newExpression.append(oldExpression.substring(startPos, beginPos));
            String elExpr = oldExpression.substring(beginPos, endPos + 1);
            newExpression.append(_shortenElExpression(elExpr));
            startPos = endPos + 1;
        }
        newExpression.append(oldExpression.substring(startPos));

        return newExpression.toString();
   }
    
    private static String _shortenElExpression(String oldElExpression) {
        
        oldElExpression = oldElExpression.trim();

        // Segments without a dot are kept whole, for example "#{foo}".
        if ( _isSimpleElExpression(oldElExpression) ) {
            // Do not abbreviate if no "dot" is contained.
            if ( oldElExpression.lastIndexOf(".") == -1 ) {
                return oldElExpression;
            }
            // Removes the "#{" and "}" to leave the bare dotted path.
            String newExpression =
                oldElExpression.substring(2, oldElExpression.length() - 1).trim();

            int lastDotPos = newExpression.lastIndexOf(".");
            int secondLastDotPos = newExpression.lastIndexOf(".", lastDotPos - 1);

            // With a single dot, "#{a.b}" gives the path "a.b" with lastDotPos 1 and
            // secondLastDotPos -1, so the result is "#{...b}".
            if ( secondLastDotPos == -1 ) {
                return EL_START + EL_FILLER_ELLIPSES + 
                    newExpression.substring(lastDotPos + 1) + EL_END;
            }

            int thirdLastDosPos = newExpression.lastIndexOf(".", secondLastDotPos - 1);
            
            // Binding hint paths with at least three dots are handled specially.
            // "bindings.emp.hints.label" has dots at 8, 12 and 18, and the text from 12 through 18
            // is ".hints.", so the result is "#{...emp...label}".
            if ( thirdLastDosPos != -1            && 
                newExpression.startsWith("bindings.") && 
                ".hints.".equals(newExpression.substring(secondLastDotPos, 
                                                         lastDotPos + 1))) {
                return EL_START + EL_FILLER_ELLIPSES +
                        newExpression.substring(thirdLastDosPos + 1, secondLastDotPos) +
                        EL_FILLER_ELLIPSES + newExpression.substring(lastDotPos + 1) +
                        EL_END;

            } else {
                // Otherwise the last two parts are kept, so "#{x.y.z}" becomes "#{...y.z}".
                return EL_START + EL_FILLER_ELLIPSES +
                    newExpression.substring(secondLastDotPos + 1) + EL_END;
            }
        } else {
            // Segments with brackets, operators or calls, for example "#{a[0]}", collapse to
            // "#{...}".
            return EL_START + EL_FILLER_ELLIPSES + EL_END;
        }
    }
    
    /**
     * True only when the text starts with "#{", its first '}' is the last character, and the
     * trimmed body holds only dots and Java identifier characters; an empty body "#{}" also
     * passes.
     */
    private static boolean _isSimpleElExpression(String elExpression) {

        int beginPos = elExpression.indexOf("#{");
        int endPos   = elExpression.indexOf("}");
        
        if ( beginPos != 0 || endPos != elExpression.length() - 1) {
            return false;
        }

        String expr = elExpression.substring(2, endPos).trim();
        // Return true only if expressions contains no special characters like
        // [,(,\,# etc.
        for (int i = 0; i < expr.length(); i++) {
            int ch = expr.codePointAt(i);
            if ( ch == '.' || Character.isJavaIdentifierPart(ch )) {
                continue;
            }
            return false;
        }

        return true;
    }  
}
