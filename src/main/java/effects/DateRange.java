package effects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期范围。
 * 输入为逗号分隔的 "名称,起始日期,结束日期[,描述]"。
 */
public final class DateRange {

    /** 名称 */
    private String name;

    /** 结束日期，长度不超过 1 表示无限制 */
    private String until;

    /** 起始日期，"" 或以 "0" 开头表示无限制 */
    private String since;

    /** 描述 */
    private String description;

    /**
     * 构造 DateRange 实例。
     * @param input 逗号分隔的日期表达式字符串
     */
    public DateRange(String input) {
        // 初始化默认值
        name = "";
        until = "";
        since = "";
        description = "";

        // 逗号分割解析各字段
        String[] parts = input.split(",");

        // 字段 0: name
        if (parts[0].length() > 0) {
            name = parts[0];
        }

        // 字段 1: since，字段 2: until
        if (parts.length > 1 && parts[1].length() > 0) {
            since = parts[1];
        }
        if (parts.length > 2 && parts[2].length() > 0) {
            until = parts[2];
        }

        // 字段 3: description（可选）
        if (parts.length > 3 && parts[3].length() > 0) {
            description = parts[3];
        }
    }

    /** 获取名称。 */
    public String getName() { return name; }

    /**
     * 判定当前日期是否在日期范围内。
     * @param timezone 两种取值使用相同的日期格式
     * @return true 表示当前日期在 [since, until] 范围之内
     */
    public boolean isActive(int timezone) {
        Date now = new Date();
        String currentDate = "";
        String untilDate = "";
        String sinceDate = "";
        boolean result = true;

        // 无起始日期时总是有效
        if (since.length() == 0 || since.startsWith("0")) {
            result = true;
        } else {
            // 构建日期格式化器
            Locale loc = Locale.JAPANESE;
            // The same yyyy/MM/dd formatter serves both timezones, so timezone has no effect.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", loc);

            try {
                currentDate = sdf.format(now);
                // since and until are read as yyyy/MM/dd, then reformatted the same way, which
                // sorts correctly as a plain string.
                Date sinceD = sdf.parse(since);
                sinceDate = sdf.format(sinceD);

                if (until.length() > 1) {
                    Date untilD = sdf.parse(until);
                    untilDate = sdf.format(untilD);
                }
            } catch (Exception e) {
                // 解析失败 — 日期无法读取，范围不生效
                return false;
            }

            // 判断 if current date >= since date
            boolean afterStart = currentDate.compareTo(sinceDate) >= 0;
            boolean beforeEnd = untilDate.length() <= 1
                ? true
                : currentDate.compareTo(untilDate) <= 0;

            result = afterStart && beforeEnd;
        }

        return result;
    }

    /** 获取描述。 */
    public String getDescription() { return description; }
}
