// Stand-in for the Sable Schematic API's CostQuote: the cost lines of one block, when they are charged and how strictly.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import java.util.ArrayList;
import java.util.List;

public record CostQuote(List<CostLine> lines, CostTiming timing, CostSeverity severity) {
    public static CostQuote empty(CostTiming timing) {
        return new CostQuote(List.of(), timing, CostSeverity.NORMAL);
    }

    // Merges lines of the same source and item into one line with the summed count.
    public CostQuote compact() {
        List<CostLine> merged = new ArrayList<>();
        for (CostLine line : lines) {
            int index = 0;
            while (index < merged.size() && !(merged.get(index).source().equals(line.source())
                    && merged.get(index).stack().getItem() == line.stack().getItem())) index++;
            if (index == merged.size()) merged.add(new CostLine(line.source(), line.stack().copy(), line.label()));
            else merged.get(index).stack().setCount(merged.get(index).stack().getCount() + line.stack().getCount());
        }
        return new CostQuote(merged, timing, severity);
    }
}
