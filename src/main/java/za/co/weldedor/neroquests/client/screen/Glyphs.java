package za.co.weldedor.neroquests.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/// Small pixel marks, each drawn from plain fills at a given top-left corner.
final class Glyphs {
    
    private Glyphs() {
    }
    
    /// A small padlock: shackle above a solid body, a keyhole picked out of it.
    static void lock(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        graphics.fill(x + 1, y, x + 4, y + 1, colour);
        graphics.fill(x + 1, y, x + 2, y + 3, colour);
        graphics.fill(x + 3, y, x + 4, y + 3, colour);
        graphics.fill(x, y + 3, x + 5, y + 7, colour);
        // Drawn after the body so the keyhole overwrites it. It always uses BookPaint.INK,
        // whatever colour is passed, and covers rows 4 and 5 at column x + 2.
        graphics.fill(x + 2, y + 4, x + 3, y + 6, BookPaint.INK);
    }
    
    /// A slanted nib with a light tip, on a 7 by 7 field.
    static void pencil(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        for (int step = 0; step < 5; step++) {
            int cx = x + 4 - step;
            graphics.fill(cx, y + step, cx + 2, y + step + 2, colour);
        }
        // Comes last so the TITLE tip wins at (x, y + 5), the one pixel it shares with the lowest
        // nib block. The nib's 2 by 2 blocks run from (x + 4, y) down to (x, y + 4).
        graphics.fill(x, y + 5, x + 1, y + 7, BookPaint.TITLE);
    }
    
    /// A warning mark: a stroke above a dot, two bars wide.
    static void warning(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        graphics.fill(x + 1, y, x + 3, y + 4, colour);
        // Row y + 4 stays empty to part the dot from the stroke.
        graphics.fill(x + 1, y + 5, x + 3, y + 7, colour);
    }
    
    /// A tick, rising to the right across a 7 wide field.
    static void check(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        // The lowest point is (x + 2, y + 4), so the tick only takes rows 0 to 4.
        graphics.fill(x, y + 2, x + 1, y + 3, colour);
        graphics.fill(x + 1, y + 3, x + 2, y + 4, colour);
        graphics.fill(x + 2, y + 4, x + 3, y + 5, colour);
        graphics.fill(x + 3, y + 3, x + 4, y + 4, colour);
        graphics.fill(x + 4, y + 2, x + 5, y + 3, colour);
        graphics.fill(x + 5, y + 1, x + 6, y + 2, colour);
        graphics.fill(x + 6, y, x + 7, y + 1, colour);
    }
    
    /// A cross through a 7 by 7 field.
    static void cross(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        // The size is odd, so the two diagonals meet on the single pixel (x + 3, y + 3) at step 3.
        for (int step = 0; step < 7; step++) {
            graphics.fill(x + step, y + step, x + step + 1, y + step + 1, colour);
            graphics.fill(x + 6 - step, y + step, x + 7 - step, y + step + 1, colour);
        }
    }
    
    /// A chevron for one of the four sides, 0 to 3, drawn as two diagonal arms.
    static void chevron(GuiGraphicsExtractor graphics, int x, int y, int side, int colour) {
        // Side 0 points left and side 1 points right, each 4 wide and 7 high with the point at y +
        // 3. Side 2 points up and any other value points down, each 7 wide and 4 high with the
        // point at x + 3. Both arms start on the point, so it is filled twice at step 0.
        for (int step = 0; step < 4; step++) {
            switch (side) {
                case 0:
                    graphics.fill(x + step, y + 3 - step, x + step + 1, y + 4 - step, colour);
                    graphics.fill(x + step, y + 3 + step, x + step + 1, y + 4 + step, colour);
                    break;
                case 1:
                    graphics.fill(x + 3 - step, y + 3 - step, x + 4 - step, y + 4 - step, colour);
                    graphics.fill(x + 3 - step, y + 3 + step, x + 4 - step, y + 4 + step, colour);
                    break;
                case 2:
                    graphics.fill(x + 3 - step, y + step, x + 4 - step, y + step + 1, colour);
                    graphics.fill(x + 3 + step, y + step, x + 4 + step, y + step + 1, colour);
                    break;
                default:
                    graphics.fill(x + 3 - step, y + 3 - step, x + 4 - step, y + 4 - step, colour);
                    graphics.fill(x + 3 + step, y + 3 - step, x + 4 + step, y + 4 - step, colour);
                    break;
            }
        }
    }
    
    /// A horizontal bar, five wide.
    static void minus(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        // Uses row y + 2, the same as plus's bar, so the two line up when swapped.
        graphics.fill(x, y + 2, x + 5, y + 3, colour);
    }
    
    /// A cross of bars, five wide, five high.
    static void plus(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        graphics.fill(x, y + 2, x + 5, y + 3, colour);
        graphics.fill(x + 2, y, x + 3, y + 5, colour);
    }
    
    /// Corner marks around a 7 by 7 field.
    static void fit(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        BookPaint.corners(graphics, x, y, 7, 7, 3, colour);
    }
    
    /// A small cube outline.
    static void cube(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        // The front face is the square from (x, y + 1) to (x + 3, y + 4). The top row and the
        // column at x + 4 sit one up and right of it for depth.
        graphics.fill(x + 1, y, x + 5, y + 1, colour);
        graphics.fill(x, y + 1, x + 1, y + 5, colour);
        graphics.fill(x, y + 1, x + 4, y + 2, colour);
        graphics.fill(x + 4, y + 1, x + 5, y + 4, colour);
        graphics.fill(x + 3, y + 1, x + 4, y + 5, colour);
        graphics.fill(x, y + 4, x + 4, y + 5, colour);
    }
    
    /// A small diamond, three wide, three high.
    static void diamond(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        graphics.fill(x + 1, y, x + 2, y + 3, colour);         // vertical stroke
        graphics.fill(x, y + 1, x + 3, y + 2, colour);         // horizontal stroke
    }
    
    /// A question mark, five wide, seven high.
    static void question(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        graphics.fill(x + 1, y, x + 4, y + 1, colour);         // over the top
        graphics.fill(x, y + 1, x + 1, y + 2, colour);         // down the left
        graphics.fill(x + 4, y + 1, x + 5, y + 3, colour);     // right arm, top
        graphics.fill(x + 2, y + 3, x + 4, y + 4, colour);     // right arm, elbow
        graphics.fill(x + 2, y + 4, x + 3, y + 5, colour);     // foot
        graphics.fill(x + 2, y + 6, x + 3, y + 7, colour);     // stop
    }
}
