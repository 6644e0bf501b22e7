/*
 * Per-frame update outcome: drag state, picked item index or -1, and pick completion.
 */
package app.game5;

public final class ScrollResult
{
  public boolean dragging;
  public int targetIndex = -1;
  public boolean snapped = false;
}
