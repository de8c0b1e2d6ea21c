// Stand-in for Minecraft's ClientWorld (class_638): its scoreboard and the players in it.
package net.minecraft;

import java.util.List;

public class class_638 {
    private final class_269 scoreboard = new class_269();
    private final List<class_1657> players;

    public class_638(List<class_1657> players) {
        this.players = players;
    }

    public class_269 method_8428() {
        return scoreboard;
    }

    public List<class_1657> method_18456() {
        return players;
    }
}
