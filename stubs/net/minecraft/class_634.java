// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the tab list the server sent.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();

    public class_634(Collection<class_640> entries) {
        entries.forEach(entry -> playerList.put(entry.method_2966().getId(), entry));
    }

    public Collection<class_640> method_2880() {
        return playerList.values();
    }

    public class_640 method_2871(UUID id) {
        return playerList.get(id);
    }
}
