/*
 * Block boxes expose their block attributes, line box count, and per-line baseline and x.
 */
package oracle.jdevimpl.webapp.view.box;

public interface BlockLevelBox
{
  public BlockBoxAttributes getBlockBoxAttributes();
  public int getLineBoxCount();
  public int getBaseLine(int index);
  public int getX(int index);
  public boolean isBlockFormattingContext();
}
