// Stand-in for Fabric's client launch (Knot) and the Minecraft client it starts. It plays the game's part and no more:
// players from the arguments (Name:UUID, the first one local) stand in the world and on the tab list, the mod's client
// entrypoints from fabric.mod.json are started, client commands are registered, and the game loop runs 20 ticks a
// second with lines typed on standard input as chat, printing the tab list whenever what it shows changes.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_746;

public final class KnotClient implements FabricClientCommandSource {
    private final class_310 client;
    private final PrintStream out;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private String shownTabList = "";

    private KnotClient(class_310 client, PrintStream out) {
        this.client = client;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: KnotClient Name:UUID [Name:UUID...], the first player being the local one");
            return;
        }
        KnotClient game = start(args, System.out);
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line);
                }
            } catch (IOException ignored) {
                // The end of input quits, as below.
            }
        });
        reader.setDaemon(true);
        reader.start();
        while (reader.isAlive() || !typed.isEmpty()) {
            long nextTick = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            for (String line; (line = typed.poll()) != null; ) {
                game.chat(line);
            }
            game.tick();
            TimeUnit.NANOSECONDS.sleep(nextTick - System.nanoTime());
        }
    }

    /** The game's start-up: players, the mod's client entrypoints, then client command registration. */
    public static KnotClient start(String[] players, PrintStream out) throws Exception {
        List<class_1657> world = new ArrayList<>();
        List<class_640> tabList = new ArrayList<>();
        for (String player : players) {
            String[] nameAndId = player.split(":", 2);
            GameProfile profile = new GameProfile(UUID.fromString(nameAndId[1]), nameAndId[0]);
            world.add(world.isEmpty() ? new class_746(profile) : new class_1657(profile));
            tabList.add(new class_640(profile));
        }
        class_310 client = new class_310((class_746) world.get(0), new class_638(world), new class_634(tabList));
        KnotClient game = new KnotClient(client, out);

        try (Reader modJson = new InputStreamReader(
                KnotClient.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(modJson).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(game.dispatcher, null);
        return game;
    }

    /** One game tick; then the tab list is printed if what it shows has changed. */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        StringBuilder tabList = new StringBuilder();
        for (class_640 entry : client.method_1562().method_2880()) {
            String name = entry.method_2966().getName();
            class_268 team = client.field_1687.method_8428().method_1164(name);
            tabList.append(team == null ? "" : team.method_1144().getString()).append(name).append('\n');
        }
        if (!tabList.toString().equals(shownTabList)) {
            shownTabList = tabList.toString();
            out.print("Tab list:\n" + shownTabList);
        }
    }

    /** A line typed in chat: a command, a command ending in Tab for its suggestions, or a message. */
    public void chat(String line) {
        if (!line.startsWith("/")) {
            out.println("<" + client.field_1724.method_5820() + "> " + line);
            return;
        }
        String command = line.substring(1);
        try {
            if (command.endsWith("\t")) {
                String typed = command.substring(0, command.length() - 1);
                out.println(String.join(" ", dispatcher.getCompletionSuggestions(typed, this).join().getList()));
            } else {
                dispatcher.execute(command, this);
            }
        } catch (CommandSyntaxException e) {
            sendError(class_2561.method_43470(e.getMessage()));
        }
    }

    @Override
    public void sendFeedback(class_2561 message) {
        out.println(message.getString());
    }

    @Override
    public void sendError(class_2561 message) {
        out.println("[error] " + message.getString());
    }

    @Override
    public class_310 getClient() {
        return client;
    }
}
