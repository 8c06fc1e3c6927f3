// Stand-in for the host IDE's thumbnail views (oracle.diagram.thumbnail); not the host's code.
package oracle.diagram.thumbnail;

import java.awt.Component;

import oracle.ide.editor.Editor;

/**
 * Makes the thumbnail view of an editor's document.
 */
public interface ThumbnailViewFactory
{
    Component getThumbnailComponent(Editor editor);
}
