// Stand-in for the host IDE's text wrapping (oracle.bali.ewt.text); not the host's code.
package oracle.bali.ewt.text;

/**
 * How a {@link MultiLineLabel} breaks its text: the text wrapper breaks between words.
 */
public class WordWrapper
{
    private static final WordWrapper s_text = new WordWrapper();

    protected WordWrapper()
    {
    }

    public static WordWrapper getTextWrapper()
    {
        return s_text;
    }
}
