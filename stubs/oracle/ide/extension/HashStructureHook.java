// Stand-in for the host IDE's extension registry (oracle.ide.extension); not the host's code.
package oracle.ide.extension;

import javax.ide.extension.ElementName;

import oracle.javatools.data.HashStructure;

/** An extension hook whose contributions are kept in a settings tree (empty here). */
public class HashStructureHook
{
    private final ElementName _name;
    private final HashStructure _hash = HashStructure.newInstance();

    public HashStructureHook(ElementName name)
    {
        _name = name;
    }

    public ElementName getElementName()
    {
        return _name;
    }

    public HashStructure getHashStructure()
    {
        return _hash;
    }
}
