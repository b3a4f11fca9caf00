package unnamed;

/**
 * One data definition line, as GameUtil.parseDefs fills it: the resource (pack) id, the position
 * in its table, the line ordinal, the numbers and the labels.
 */
public class ItemDef
{
	public int packId;
	public int tableIndex;
	/**
	 * Distinct from tableIndex, which is the place in the table.
	 */
	public int lineIndex;
	public int values[];
	public String labels[];
}
