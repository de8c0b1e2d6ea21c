// Stand-in for Minecraft's Team (class_268): a scoreboard team's name, prefix and name-tag visibility.
package net.minecraft;

public class class_268 {
    private final String name;
    private class_2561 prefix = class_2561.method_43473();
    private class_270.class_272 nameTagVisibilityRule = class_270.class_272.field_1442;

    class_268(String name) {
        this.name = name;
    }

    public String method_1197() {
        return name;
    }

    /**
     * Keeps null as given; Minecraft stores empty text for null instead.
     */
    public void method_1138(class_2561 prefix) {
        this.prefix = prefix;
    }

    public class_2561 method_1144() {
        return prefix;
    }

    public void method_1149(class_270.class_272 nameTagVisibilityRule) {
        this.nameTagVisibilityRule = nameTagVisibilityRule;
    }
}
