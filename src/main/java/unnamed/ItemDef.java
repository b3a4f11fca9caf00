package unnamed;

/**
 * One data definition line, as GameUtil.parseDefs fills it: the resource (pack) id, the position
 * in its table, the line ordinal, the numbers and the labels.
 */
public class ItemDef
{
	public int first;
	public int second;
	public int third;
	public int values[];
	public String labels[];
}
