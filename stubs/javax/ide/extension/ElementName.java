// Stand-in for the host IDE's extension API (javax.ide.extension); not the host's code.
package javax.ide.extension;

/** A namespace-qualified element name of an extension manifest. */
public final class ElementName
{
    private final String _namespaceURI;
    private final String _localName;

    public ElementName(String namespaceURI, String localName)
    {
        _namespaceURI = namespaceURI;
        _localName = localName;
    }

    public String getNamespaceURI()
    {
        return _namespaceURI;
    }

    public String getLocalName()
    {
        return _localName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ElementName))
        {
            return false;
        }
        ElementName n = (ElementName)o;
        return _localName.equals(n._localName)
            && (_namespaceURI == null ? n._namespaceURI == null : _namespaceURI.equals(n._namespaceURI));
    }

    @Override
    public int hashCode()
    {
        return _localName.hashCode();
    }

    @Override
    public String toString()
    {
        return "{" + _namespaceURI + "}" + _localName;
    }
}
