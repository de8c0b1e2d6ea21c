// Stand-in for Minecraft's Scoreboard (class_269): teams by name, and the team each player is in.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_269 {
    private final Map<String, class_268> teams = new HashMap<>();
    private final Map<String, class_268> playerTeams = new HashMap<>();

    public class_268 method_1153(String name) {
        return teams.get(name);
    }

    public class_268 method_1171(String name) {
        class_268 team = new class_268(name);
        teams.put(name, team);
        return team;
    }

    /** Puts the player in the team, out of any team they were in. */
    public void method_1172(String playerName, class_268 team) {
        playerTeams.put(playerName, team);
    }

    public class_268 method_1164(String playerName) {
        return playerTeams.get(playerName);
    }

    public void method_1157(String playerName, class_268 team) {
        playerTeams.remove(playerName, team);
    }
}
