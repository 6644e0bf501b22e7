/*
 * Per-frame snapshot from ScrollPhysics.update; a snapIndex of -1 means no cell.
 */
package app.client7;

public final class UpdateResult
{
    public boolean touching;
    public int snapIndex;
    public boolean moved;
    
    public UpdateResult()
    {
        this.snapIndex = -1;
        this.moved = false;
    }
}
