package unnamed;

/**
 * 物品 / 技能定义——由资源数据载入。
 */
public class ItemDef {
    /** 学习前需要达到 SkillEffect.requiredLevel 的前置技能。 */
    ItemDef[] prerequisites;

    /** id 与分类。 */
    public byte typeId;
    public byte iconAction;
    public byte level;
    /** 大于 0 时载入图标。 */
    public byte kind;
    /** 显示名称。 */
    public String name;
    /** 描述文本（第 5 个字段按 'a' 切分后的第一段）。 */
    private String suffix;
    /** 描述中两组数值之间的文本（第 5 个字段的第二段）。 */
    public String altText;
    public byte slotIndex;
    public byte scale = 1;
    /** 按等级取值的第一组数值。 */
    private short[] levelValues;
    /** 按等级取值的第二组数值。 */
    private short[] levelCosts;
    public byte minPlayerLevel;
    /** 图标偏移。 */
    public short iconOffsetX;
    public short iconOffsetY;

    /** 图标动画。 */
    AnimatedSprite icon;

    /**
     * 按 id 载入定义数据。
     *
     * @param id           物品 id。
     * @param tableIndex   在 skillTable 中的位置。
     */
    public void load(int id, int tableIndex) {
        typeId = (byte) id;
        // Field indexes used: 1 name, 2 kind, 3 and 4 value lists, 5 description, 6 minPlayerLevel, 8
        // icon path and offsets, 10 iconAction.
        String[] row = SkillEffect.loadSkillData(id);
        name = row[1];
        kind = (byte) Integer.parseInt(row[2]);
        levelValues = GameUtil.parseShorts(GameUtil.split(row[3], ','));
        levelCosts = GameUtil.parseShorts(GameUtil.split(row[4], ','));
        String[] textParts = GameUtil.split(row[5], 'a');
        suffix = textParts[0];
        if (textParts.length > 1) altText = textParts[1];
        minPlayerLevel = (byte) Integer.parseInt(row[6]);
        String[] iconParts = GameUtil.split(row[8], ',');
        // The icon and its offsets are read only when kind is above 0; otherwise they keep their
        // earlier values.
        if (kind > 0) {
            icon = ResourceManager.loadSprite(iconParts[0], iconParts[0]);
            iconOffsetX = (short) Integer.parseInt(iconParts[1]);
            iconOffsetY = (short) Integer.parseInt(iconParts[2]);
        }
        iconAction = (byte) Integer.parseInt(row[10]);
        slotIndex = (byte) tableIndex;
    }

    /**
     * 返回完整描述文本——按 level 取 levelValues/levelCosts 中的对应项。
     */
    public String describe() {
        // level 0 is read as level 1, so index 0 is used.
        int idx = Math.max(level - 1, 0);
        return name
                + suffix
                + (altText != null ? "" + levelValues[idx] + altText
                + levelCosts[idx] : "");
    }

    public void setPrerequisites(ItemDef[] c) {
        prerequisites = c;
    }
}
