// Stand-in for the host IDE's DTD grammar factory (oracle.jdeveloper.xml.dtd.grammar); not the host's code.
package oracle.jdeveloper.xml.dtd.grammar;

import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SimpleType;

/**
 * The built-in attribute types of DTDs, by index: 0 ID, 1 IDREF, 2 NMTOKEN, 3 CDATA (text). An ID,
 * IDREF or NMTOKEN value is checked against the XML name rules.
 */
public final class GrammarFactory
{
    public static final int ID = 0;
    public static final int IDREF = 1;
    public static final int NMTOKEN = 2;
    public static final int CDATA = 3;

    private static final SimpleType[] s_types =
    {
        new BuiltInType("ID", true),
        new BuiltInType("IDREF", true),
        new BuiltInType("NMTOKEN", false),
        new BuiltInType("CDATA", false),
    };

    private GrammarFactory()
    {
    }

    public static SimpleType getBuiltInType(int index)
    {
        return s_types[index];
    }

    private static final class BuiltInType implements SimpleType
    {
        private final String _name;
        private final boolean _nameStart;

        BuiltInType(String name, boolean nameStart)
        {
            _name = name;
            _nameStart = nameStart;
        }

        public int getVariety()
        {
            return 1;
        }

        public void validateValue(String value) throws GrammarException
        {
            if ("CDATA".equals(_name))
                return;
            if (value == null || value.length() == 0)
                throw new GrammarException("Empty " + _name);
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                boolean start = Character.isLetter(c) || c == '_' || c == ':';
                boolean ok = start || Character.isDigit(c) || c == '.' || c == '-'
                    || Character.getType(c) == Character.NON_SPACING_MARK;
                if ((i == 0 && _nameStart) ? !start : !ok)
                    throw new GrammarException("Invalid " + _name + ": " + value);
            }
        }

        public String getName()
        {
            return _name;
        }

        public String getTargetNamespace()
        {
            return null;
        }

        public QualifiedName getQualifiedName()
        {
            return null;
        }

        @Override
        public String toString()
        {
            return _name;
        }
    }
}
