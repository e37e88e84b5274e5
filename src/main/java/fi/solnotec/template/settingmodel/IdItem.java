/*
 * Holds an ID string with the version; it has no JSON factory, so the ID is set only through the
 * constructor.
 */
package fi.solnotec.template.settingmodel;

public class IdItem extends SettingItem
{
	protected static final String TAG = IdItem.class.getSimpleName();

    /** Unique internal ID */
	protected String mId;

	public IdItem(String version)
	{
		super(version);
	}

	public IdItem(String version, String id)
	{
        super(version);
		mId = id;
	}

	public String getId()
	{
		return mId;
	}
}
