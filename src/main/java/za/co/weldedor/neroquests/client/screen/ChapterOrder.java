package za.co.weldedor.neroquests.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.QuestSource;

public final class ChapterOrder {
  public static final int MIN_ORDER = -1000;
  public static final int MAX_ORDER = 1000;

  public record Row(Identifier id, QuestSource source, int order) {}

  public record Change(Identifier id, int order) {}

  private static final Comparator<Row> ORDER =
      Comparator.<Row>comparingInt(row -> rank(row.source()))
          .thenComparing(
              row -> row.source() == QuestSource.PACK ? row.id().getNamespace() : "")
          .thenComparingInt(row -> row.source() == QuestSource.CUSTOM ? row.order() : 0)
          .thenComparing(row -> row.id().toString());

  private ChapterOrder() {}

  private static int rank(QuestSource source) {
    return switch (source) {
      case SPINE -> 0;
      case PACK -> 1;
      case CUSTOM -> 2;
    };
  }

  /** Stable sort by chapter order, over an arbitrary element type. */
  public static <T> List<T> sort(List<T> items, Function<T, Row> row) {
    List<T> sorted = new ArrayList<>(items);
    sorted.sort(Comparator.comparing(row, ORDER));
    return sorted;
  }

  /**
   * The order changes one Move Up/Down click applies, or empty when nothing should move. Rows with
   * different orders swap them; rows sharing an order push the moving row one step past its
   * neighbour. A no-op move — out of range, off the end, or an unchanged clamp — yields nothing.
   */
  public static List<Change> move(List<Row> customs, int index, int direction) {
    int other = index + (direction < 0 ? -1 : 1);
    if (index < 0 || index >= customs.size() || other < 0 || other >= customs.size()
        || direction == 0) {
      return List.of();
    }
    Row moving = customs.get(index);
    Row neighbour = customs.get(other);
    if (moving.order() != neighbour.order()) {
      return List.of(
          new Change(moving.id(), neighbour.order()), new Change(neighbour.id(), moving.order()));
    }
    int pushed = clamp(neighbour.order() + (direction < 0 ? -1 : 1));
    if (pushed == moving.order()) {
      return List.of();
    }
    return List.of(new Change(moving.id(), pushed));
  }

  private static int clamp(int order) {
    return Math.max(MIN_ORDER, Math.min(MAX_ORDER, order));
  }
}
