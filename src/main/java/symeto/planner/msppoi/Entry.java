/*
 * Pairs a property record with its parent directory entry, passing name and size queries straight
 * through to the property; both references are fixed once the entry is built.
 */
package symeto.planner.msppoi;

public class Entry
{
    private final Property _property;
    private final DirectoryEntry _parent;

    // package scope: only this library creates entries
    Entry(Property property, DirectoryEntry parent)
    {
        _property = property;
        _parent   = parent;
    } 

    Property getProperty()
    {
        return _property;
    }

    DirectoryEntry getParent()
    {
        return _parent;
    }

    String getName()
    {
        return _property.getName();
    }

    int getSize()
    {
        return _property.getSize();
    }
}
