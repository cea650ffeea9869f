/*
 * Supplies the table row and column, position offsets and a finished flag for binding.
 */
package module.extend.bind;

public interface BindContext {
	public int getRow();
	public int getColumn();
	public int getOffsetX();
	public int getOffsetY();
	public boolean isFinished();
}
