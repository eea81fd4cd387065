package symeto.planner.msppoi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A storage (or the root storage). Its children are the nodes of the red-black tree whose root
 * is the property's child link; they are indexed by name on the first lookup.
 */
public class DirectoryEntry extends Entry
{
    private final POIFSFileSystem _fs;
    private HashMap<String, Property> _children;

    DirectoryEntry(Property property, DirectoryEntry parent, POIFSFileSystem fs)
    {
        super( property, parent );
        _fs = fs;
    }

    POIFSFileSystem getFileSystem()
    {
        return _fs;
    }

    /**
     * Returns the child of that name: a DirectoryEntry for a storage, a plain Entry for a stream.
     * A missing name throws FileNotFoundException.
     */
    public Entry getEntry(String name) throws IOException
    {
        if (_children == null)
        {
            _children = readChildren();
        }
        Property property = _children.get( name );
        if (property == null)
        {
            throw new FileNotFoundException( "no entry \"" + name + "\" in \"" + getName() + "\"" );
        }
        return property.isDirectory() ? new DirectoryEntry( property, this, _fs ) : new Entry( property, this );
    }

    // Walks the whole sibling tree, so a writer's ordering mistakes do not hide an entry.
    private HashMap<String, Property> readChildren() throws IOException
    {
        HashMap<String, Property> children = new HashMap<>();
        HashSet<Integer> visited = new HashSet<>();
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        if (getProperty().getChild() != Property.NO_STREAM)
        {
            pending.push( getProperty().getChild() );
        }
        while (!pending.isEmpty())
        {
            int index = pending.pop();
            // a node met twice means the links form a loop
            if (!visited.add( index ))
            {
                throw new IOException( "Loop in the directory tree at entry " + index );
            }
            Property property = _fs.getProperty( index );
            children.put( property.getName(), property );
            if (property.getLeft() != Property.NO_STREAM)
            {
                pending.push( property.getLeft() );
            }
            if (property.getRight() != Property.NO_STREAM)
            {
                pending.push( property.getRight() );
            }
        }
        return children;
    }
}
