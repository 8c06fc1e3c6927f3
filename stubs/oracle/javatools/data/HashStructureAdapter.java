// Stand-in for the host IDE's settings adapter (oracle.javatools.data.HashStructureAdapter); not the host's code.
package oracle.javatools.data;

import oracle.javatools.util.Copyable;

/**
 * Base of the typed views over a {@link HashStructure}: subclasses read and write their settings
 * through {@link #_hash}. Two adapters of one class are equal when their settings are.
 */
public abstract class HashStructureAdapter implements Copyable
{
    protected final HashStructure _hash;

    protected HashStructureAdapter(HashStructure hash)
    {
        _hash = hash != null ? hash : HashStructure.newInstance();
    }

    /**
     * The structure stored under the key in the storage's settings, created empty if absent.
     */
    protected static HashStructure findOrCreate(PropertyStorage storage, String key)
    {
        return findOrCreate(storage.getProperties(), key);
    }

    protected static HashStructure findOrCreate(HashStructure parent, String key)
    {
        return parent.getOrCreateHashStructure(key);
    }

    public HashStructure getHashStructure()
    {
        return _hash;
    }

    /**
     * Copies these settings into the target adapter, which must be of a compatible class; a null
     * target is answered with null (subclasses create their own copy first).
     */
    public Object copyTo(Object target)
    {
        if (target instanceof HashStructureAdapter)
            _hash.copyTo(((HashStructureAdapter)target)._hash);
        return target;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        return _hash.equals(((HashStructureAdapter)o)._hash);
    }

    @Override
    public int hashCode()
    {
        return _hash.hashCode();
    }
}
