/*
 * Turns one chapter into parallel arrays the quest book paints from. build keeps only entries for
 * which QuestBookScreen.visibleQuest returns a quest. It takes each position from pendingMoves
 * when present, else from the entry, and converts it with GraphGeometry.world. It makes one routed
 * link per prerequisite that is itself a kept node. The constructor then sizes the screen-space
 * caches, folds label room into the world bounds, and reads the client's definitions, completed
 * sets and per-quest progress to fill node states, progress fractions and which links have their
 * prerequisite met. Per-node arrays share one node index and per-link arrays share one link index.
 */
package za.co.weldedor.neroquests.client.screen;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import za.co.weldedor.nerolandcore.progression.ClientGates;
import za.co.weldedor.neroquests.client.ClientQuestDefinitions;
import za.co.weldedor.neroquests.client.ClientQuestProgress;
import za.co.weldedor.neroquests.data.QuestProgress;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestStates;

/**
 * One chapter's quests laid out for painting: world positions, pre-routed dependency links,
 * per-quest progress, the world bounds, and screen-space and label caches.
 */
final class ChapterGraph {
  final Chapter chapter;
  final int count;
  final Quest[] quests;
  final int[] worldX;
  final int[] worldY;
  final int[] labelRoom;
  final QuestBookScreen.NodeState[] states;
  /** 0..1 overall completion per node. */
  final float[] progress;
  /** Objectives finished per node. */
  final int[] objectivesDone;
  /** Dependency link i goes from node {@code edgeFrom[i]} to node {@code edgeTo[i]}. */
  final int[] edgeFrom;
  final int[] edgeTo;
  /** Pre-routed world-space polylines for each dependency link. */
  final int[][] routes;
  /** Whether each link's prerequisite quest is met. */
  final boolean[] edgeMet;
  /** World-space bounds of every node and its label. */
  final int minX;
  final int minY;
  final int maxX;
  final int maxY;
  final int completed;

  // Screen-space caches.
  final int[] screenX;
  final int[] screenY;
  final int[][] screenRoutes;
  final Component[] labels;
  final int[] labelTrimmedFor;

  /**
   * Takes the arrays build fills without copying them; edges must equal the length of edgeFrom,
   * edgeTo, routes and edgeMet, and edgeMet is filled in place at the end.
   */
  private ChapterGraph(
      Chapter chapter,
      int count,
      Quest[] quests,
      int[] worldX,
      int[] worldY,
      int edges,
      int[] edgeFrom,
      int[] edgeTo,
      int[][] routes,
      boolean[] edgeMet) {
    this.chapter = chapter;
    this.count = count;
    this.quests = quests;
    this.worldX = worldX;
    this.worldY = worldY;
    this.edgeFrom = edgeFrom;
    this.edgeTo = edgeTo;
    this.routes = routes;
    this.edgeMet = edgeMet;
    this.labelRoom = new int[count];
    this.states = new QuestBookScreen.NodeState[count];
    this.progress = new float[count];
    this.objectivesDone = new int[count];
    this.screenX = new int[count];
    this.screenY = new int[count];
    this.screenRoutes = new int[edges][];
    this.labels = new Component[count];
    this.labelTrimmedFor = new int[count];
    // labelTrimmedFor starts at -1 in every slot rather than the array default 0, so a stored 0
    // differs from a slot never written.
    Arrays.fill(this.labelTrimmedFor, -1);

    // Each screen polyline gets exactly as many ints as its world route, so the two can be walked
    // index for index.
    for (int e = 0; e < edges; e++) this.screenRoutes[e] = new int[routes[e].length];

    // The bounds fold in the label room: a label is half-room each side of its node plus the
    // text band under it.
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    // Example: a node at worldX 100 with labelRoom 60 and a smaller NODE gives halfLabel 30 and cx
    // 113, so it spans x 83 to 143; a label narrower than NODE still reserves NODE width.
    for (int i = 0; i < count; i++) {
      labelRoom[i] = GraphGeometry.labelRoom(i, worldX, worldY, count);
      int halfLabel = Math.max(GraphGeometry.NODE, labelRoom[i]) / 2;
      int cx = worldX[i] + 13;
      minX = Math.min(minX, cx - halfLabel);
      maxX = Math.max(maxX, cx + halfLabel);
      minY = Math.min(minY, worldY[i]);
      maxY = Math.max(maxY, worldY[i] + GraphGeometry.NODE + GraphGeometry.LABEL_HEIGHT);
    }
    // With no nodes the loop never runs and the MAX/MIN sentinels would remain, so all four bounds
    // collapse to 0.
    this.minX = count == 0 ? 0 : minX;
    this.minY = count == 0 ? 0 : minY;
    this.maxX = count == 0 ? 0 : maxX;
    this.maxY = count == 0 ? 0 : maxY;

    // Looked up once and reused for every node state and every link check below.
    Map<Identifier, Quest> definitions = ClientQuestDefinitions.quests();
    Set<Identifier> ownCompleted = ClientQuestProgress.ownCompletedQuests();
    Set<Identifier> serverCompleted = ClientQuestProgress.serverCompletedQuests();
    int done = 0;
    for (int i = 0; i < count; i++) {
      Quest quest = quests[i];
      QuestProgress questProgress = ClientQuestProgress.progress(quest);
      // QuestStates' four states map one to one onto the screen's NodeState; only COMPLETED adds
      // to the completed tally.
      states[i] =
          switch (QuestStates.stateOf(
              quest,
              definitions,
              ownCompleted,
              serverCompleted,
              questProgress,
              ClientGates::isOpen)) {
            case COMPLETED -> QuestBookScreen.NodeState.COMPLETED;
            case LOCKED -> QuestBookScreen.NodeState.LOCKED;
            case IN_PROGRESS -> QuestBookScreen.NodeState.IN_PROGRESS;
            case AVAILABLE -> QuestBookScreen.NodeState.AVAILABLE;
          };
      if (states[i] == QuestBookScreen.NodeState.COMPLETED) done++;

      // Sums are kept as long so many large targets cannot overflow int.
      long total = 0;
      long current = 0;
      int completeObjectives = 0;
      int index = 0;
      for (ObjectiveSpec spec : quest.objectives()) {
        // A target below 1 counts as 1 and the counter is clamped into 0..target, so overshoot
        // never lifts a node past full. Example: targets 4 and 0 with counters 6 and 0 give values
        // 4 and 0 over totals 4 and 1, so progress is 4/5 = 0.8 with one objective done.
        int target = Math.max(1, spec.target());
        int value = Mth.clamp(questProgress.counter(index), 0, target);
        current += value;
        total += target;
        if (value >= target) completeObjectives++;
        index++;
      }
      // The quest's complete flag overrides the counters; a quest with no objectives has total 0
      // and shows 0 unless it is complete.
      progress[i] =
          questProgress.isComplete() ? 1.0f : total == 0 ? 0.0f : (float) current / total;
      objectivesDone[i] = questProgress.isComplete() ? quest.objectives().size() : completeObjectives;
    }
    this.completed = done;

    // Each link is met by the prerequisite quest (edgeFrom), not by the dependent one.
    for (int e = 0; e < edges; e++) {
      edgeMet[e] = QuestStates.prerequisiteMet(quests[edgeFrom[e]].id(), definitions, ownCompleted, serverCompleted);
    }
  }

  /**
   * pendingMoves is keyed by the entry's quest id and holds x at [0] and y at [1], both in the
   * entry's own units before GraphGeometry.world converts them.
   */
  static ChapterGraph build(Chapter chapter, Map<Identifier, int[]> pendingMoves) {
    int size = chapter.quests().size();
    // Arrays are sized for every entry, but skipped entries leave count smaller, so only slots
    // 0..count-1 are valid and the rest stay null or 0.
    Quest[] quests = new Quest[size];
    int[] worldX = new int[size];
    int[] worldY = new int[size];
    int count = 0;
    for (Chapter.Entry entry : chapter.quests()) {
      Quest quest = QuestBookScreen.visibleQuest(entry.quest());
      if (quest == null) continue;
      int[] pending = pendingMoves.get(entry.quest());
      quests[count] = quest;
      worldX[count] = GraphGeometry.world(pending == null ? entry.x() : pending[0]);
      worldY[count] = GraphGeometry.world(pending == null ? entry.y() : pending[1]);
      count++;
    }
    // A first pass counts in-chapter links so the link arrays are sized exactly; prerequisites not
    // among the kept nodes get no link, and a prerequisite listed twice gives two links.
    int links = 0;
    for (int i = 0; i < count; i++) {
      for (Identifier prerequisite : quests[i].prerequisites()) {
        if (indexOf(quests, count, prerequisite) >= 0) links++;
      }
    }
    int[] edgeFrom = new int[links];
    int[] edgeTo = new int[links];
    int[][] routes = new int[links][];
    int link = 0;
    // The second pass visits nodes and prerequisites in the same order as the count, so link ends
    // exactly at links.
    for (int i = 0; i < count; i++) {
      for (Identifier prerequisite : quests[i].prerequisites()) {
        int prerequisiteIndex = indexOf(quests, count, prerequisite);
        if (prerequisiteIndex < 0) continue;
        edgeFrom[link] = prerequisiteIndex;
        edgeTo[link] = i;
        routes[link] =
            GraphRouting.route(
                worldX[prerequisiteIndex],
                worldY[prerequisiteIndex],
                worldX[i],
                worldY[i],
                GraphGeometry.NODE);
        link++;
      }
    }
    // edgeMet is passed in empty and filled by the constructor once states are known.
    return new ChapterGraph(
        chapter, count, quests, worldX, worldY, links, edgeFrom, edgeTo, routes, new boolean[links]);
  }

  /**
   * Linear scan over the first count slots, returning the first matching id or -1; build calls it
   * per prerequisite, so building is quadratic in node count.
   */
  private static int indexOf(Quest[] quests, int count, Identifier id) {
    for (int i = 0; i < count; i++) {
      if (quests[i].id().equals(id)) return i;
    }
    return -1;
  }

  /**
   * A null id is treated as absent instead of being compared.
   */
  int indexOf(Identifier id) {
    return id == null ? -1 : indexOf(quests, count, id);
  }

  int edgeCount() {
    return edgeFrom.length;
  }
}
