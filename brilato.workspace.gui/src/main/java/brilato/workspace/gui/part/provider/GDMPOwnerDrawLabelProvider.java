/*
 * Draws each GDMP row itself as a colored strip, then a logo, then a bold title and three lines of
 * counts, and offers a custom tool tip with the same counts. The owner-draw viewer support calls
 * measure, erase and paint. measure loads the standard logo, whose height then fixes both the row
 * height and the strip height. Strip images are cached per GDMP file path in a static map, and the
 * logos and row height are also static, so every instance shares them and they are set up on first
 * use.
 */
package brilato.workspace.gui.part.provider;

import brilato.gdmp.GDMP;
import brilato.workspace.gui.icons.Icons;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.wb.swt.ResourceManager;

/**
 * This class draws the representation of an GDMP.
 */
public class GDMPOwnerDrawLabelProvider extends OwnerDrawLabelProvider {

  private static final String PLUGIN_ID = "brilato.workspace.gui"; //$NON-NLS-1$

  private static final String DIRTY_MARK = "*"; //$NON-NLS-1$

  /**
   * Extra width beyond the logo is reserved for the text and is larger on Linux; with a 64 pixel
   * wide logo a row measures 214 pixels elsewhere and 284 on Linux.
   */
  private static final int ADDITIONAL_WIDTH = "linux".equals(Platform.getOS()) ? 220 : 150; //$NON-NLS-1$

  private static final int TITLE_FONT_SIZE = 12;
  private static final int INFORMATION_FONT_SIZE = 11;
  private static final int MARK_WIDTH = 10;
  private static final int TITLE_PADDING_TOP = 10;
  private static final int INFORMATION_PADDING = 20;
  private static final int TOOL_TIP_PADDING = 5;
  private static final int TOOL_TIP_DELAY = 1000;
  private static final int TOOL_TIP_TIME_DISPLAYED = 5000;

  private static Integer rowHeight = null;
  private static Image logo = null;
  private static Image nativeLogo = null;
  private static Image toolTipLogo = null;

  private static Map<String, Image> marks = null;

  @Inject
  private IWorkspaceService workspaceService;

  @Inject
  @Translation
  private Icons icons;

  @Inject
  @Translation
  private Messages messages;

  @Override
  protected void measure(Event event, Object element) {
    Rectangle rectangle = getLogo().getBounds();
    // Calls getLogo() before getRowHeight(), which reads the logo field directly and needs it
    // already loaded.
    event.setBounds(new Rectangle(event.x, event.y, rectangle.width + ADDITIONAL_WIDTH, getRowHeight()));
  }

  private Image getLogo(GDMP gdmp) {
    // Files listed among the workspace's preloaded problems get the native logo; all others get
    // the standard one.
    return workspaceService.getWorkspace().getPreloadedProblems().contains(gdmp.getFile()) ? getNativeLogo() : getLogo();
  }

  private Image getNativeLogo() {
    if (nativeLogo == null) {
      nativeLogo = ResourceManager.getPluginImage(PLUGIN_ID, icons.logo_native);
    }
    return nativeLogo;
  }

  private Image getLogo() {
    if (logo == null) {
      logo = ResourceManager.getPluginImage(PLUGIN_ID, icons.logo);
    }
    return logo;
  }

  private static Integer getRowHeight() {
    if (rowHeight == null) {
      // Computed once from the standard logo's height and then reused; it requires getLogo() to
      // have loaded the logo first.
      rowHeight = logo.getBounds().height;
    }
    return rowHeight;
  }

  @Override
  protected void paint(Event event, Object element) {
    // Resetting x makes the strip start at the row's left edge, and the bounds read next use that
    // x.
    event.x = 0;
    Rectangle bounds = event.getBounds();

    // This order sets the horizontal layout: the strip starts at x, the logo at x plus the strip
    // width, and the text after the logo.
    addMark(event, bounds, (GDMP) element);
    addLogo(event, bounds, (GDMP) element);
    addText(event, bounds, (GDMP) element);
  }


  private void addMark(Event event, Rectangle bounds, GDMP gdmp) {
    Image mark = getOrGenerateMark(event, gdmp);
    event.gc.drawImage(mark, bounds.x, bounds.y);
  }

  private Image getOrGenerateMark(Event event, GDMP gdmp) {
    String file = gdmp.getFile();
    // Keyed by file path, so the color fixed at the first paint of a path is reused afterwards.
    if (!getMarks().containsKey(file)) {
      getMarks().put(file, generateMark(event, gdmp));
    }
    return getMarks().get(file);
  }

  private Map<String, Image> getMarks() {
    if (marks == null) {
      marks = new HashMap<>();
    }
    return marks;
  }

  private Image generateMark(Event event, GDMP gdmp) {
    // The strip is MARK_WIDTH wide and two pixels taller than the standard logo.
    Image mark = new Image(event.display, MARK_WIDTH, getLogo().getBounds().height + 2);

    GC gc = new GC(mark);
    gc.setBackground(generateColor(gdmp));
    gc.fillRectangle(0, 0, MARK_WIDTH, getLogo().getBounds().height + 2);
    gc.dispose();

    return mark;
  }

  private Color generateColor(GDMP gdmp) {
    // Mixes the GDMP's hash with its name's hash. Each channel multiplies this value by 3, 5 or 7
    // and takes the result modulo 256, so a value of 10 gives red 30, green 50 and blue 70.
    long hashCode = Math.abs(gdmp.hashCode() * gdmp.getSimpleName().hashCode());

    int r = (int) (hashCode * 3 % 256);
    int g = (int) (hashCode * 5 % 256);
    int b = (int) (hashCode * 7 % 256);

    return ResourceManager.getColor(r, g, b);
  }

  private void addLogo(Event event, Rectangle bounds, GDMP gdmp) {
    event.gc.drawImage(getLogo(gdmp), bounds.x + MARK_WIDTH, bounds.y);
  }

  private void addText(Event event, Rectangle bounds, GDMP gdmp) {
    addTitle(event, bounds, gdmp);
    addGDMPInformation(event, bounds, gdmp);
  }

  private void addTitle(Event event, Rectangle bounds, GDMP gdmp) {
    Font originalFont = event.gc.getFont();

    Font titleFont = generateModifiedFont(originalFont, TITLE_FONT_SIZE, SWT.BOLD);
    event.gc.setFont(titleFont);

    // Text starts to the right of the strip and logo, using the standard logo's width whichever
    // logo was drawn.
    int x = bounds.x + getLogo().getBounds().width + MARK_WIDTH;
    int y = bounds.y + TITLE_PADDING_TOP;
    event.gc.drawText(getTitle(gdmp), x, y, true);

    // The original font is restored before the temporary one is disposed, so the GC never holds a
    // disposed font.
    event.gc.setFont(originalFont);
    titleFont.dispose();
  }

  private String getTitle(GDMP gdmp) {
    if (gdmp != null) {
      String name = gdmp.getSimpleName();
      // A GDMP with unsaved changes gets a leading dirty mark, e.g. "* plan".
      return gdmp.hasChanges() ? MessageFormat.format("{0} {1}", DIRTY_MARK, name) : name;
    }
    return null;
  }

  private void addGDMPInformation(Event event, Rectangle bounds, GDMP gdmp) {
    Font originalFont = event.gc.getFont();

    Font textFont = generateModifiedFont(originalFont, INFORMATION_FONT_SIZE, SWT.NORMAL);
    event.gc.setFont(textFont);

    int x = bounds.x + getLogo().getBounds().width + MARK_WIDTH;
    // Lines sit 20 pixels apart below the title: title at 10, experts at 30, criteria at 50 and
    // alternatives at 70 pixels from the row top.
    int y = bounds.y + TITLE_PADDING_TOP + INFORMATION_PADDING;
    int experts = gdmp.getExperts().size();
    event.gc.drawText(MessageFormat.format(messages.x_experts, experts), x, y, true);

    y += INFORMATION_PADDING;
    int criteria = gdmp.getCriteria().size();
    event.gc.drawText(MessageFormat.format(messages.x_criteria, criteria), x, y, true);

    y += INFORMATION_PADDING;
    int alternatives = gdmp.getAlternatives().size();
    event.gc.drawText(MessageFormat.format(messages.x_alternatives, alternatives), x, y, true);

    event.gc.setFont(originalFont);
    textFont.dispose();
  }

  @Override
  protected void erase(Event event, Object element) {
    // Forces every row to the logo height regardless of what the viewer measured.
    event.height = getRowHeight();
  }

  private Font generateModifiedFont(Font font, int size, int style) {
    FontData[] fontData = font.getFontData();
    // Only the first font data entry is changed and used to build the new font; the caller owns
    // the result and must dispose it.
    fontData[0].setHeight(size);
    fontData[0].setStyle(style);
    return new Font(font.getDevice(), fontData[0]);
  }

  @Override
  public boolean useNativeToolTip(Object object) {
    // Returning false makes the viewer use the custom tool tip with the image, colors and timing
    // defined below.
    return false;
  }

  @Override
  public Point getToolTipShift(Object object) {
    return new Point(TOOL_TIP_PADDING, TOOL_TIP_PADDING);
  }

  @Override
  public int getToolTipDisplayDelayTime(Object object) {
    // Times are in milliseconds: the tool tip appears after one second and stays for five.
    return TOOL_TIP_DELAY;
  }

  @Override
  public int getToolTipTimeDisplayed(Object object) {
    return TOOL_TIP_TIME_DISPLAYED;
  }

  @Override
  public Image getToolTipImage(Object object) {
    return getToolTipLogo();
  }

  private Image getToolTipLogo() {
    if (toolTipLogo == null) {
      toolTipLogo = ResourceManager.getPluginImage(PLUGIN_ID, icons.tooltip);
    }
    return toolTipLogo;
  }

  @Override
  public String getToolTipText(Object element) {
    GDMP gdmp = (GDMP) element;
    String messagePlaceholder = "{0}\n{1}\n{2}"; //$NON-NLS-1$
    String experts = MessageFormat.format(messages.x_experts, gdmp.getExperts().size());
    String criteria = MessageFormat.format(messages.x_criteria, gdmp.getCriteria().size());
    String alternatives = MessageFormat.format(messages.x_alternatives, gdmp.getAlternatives().size());
    // Three lines: experts, criteria and alternatives, each formatted from its localized pattern.
    return MessageFormat.format(messagePlaceholder, experts, criteria, alternatives);
  }

  @Override
  public Color getToolTipBackgroundColor(Object object) {
    return ResourceManager.getColor(255, 244, 230);
  }

  @Override
  public Color getToolTipForegroundColor(Object object) {
    return ResourceManager.getColor(60, 47, 47);
  }

}
