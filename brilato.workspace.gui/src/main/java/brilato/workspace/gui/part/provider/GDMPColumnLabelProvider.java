/*
 * Supplies the text, a colored icon and a custom tool tip for each GDMP shown in a viewer column.
 * getImage builds one image per GDMP file path: a padded square filled with a color derived from
 * the GDMP's hash codes, with the standard or native logo drawn on top. It caches that image in a
 * static map shared by all instances. The logos, the tool-tip image and the map are loaded lazily
 * into static fields, so the injected icons and workspace service must be set before the first
 * image is requested.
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

import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.ResourceManager;

/**
 * This class provides information for GDMPs in form of titles, labels or tool tips.
 */
public class GDMPColumnLabelProvider extends ColumnLabelProvider {

  private static final String PLUGIN_ID = "brilato.workspace.gui"; //$NON-NLS-1$

  private static final String DIRTY_MARK = "*"; //$NON-NLS-1$

  private static final int PADDING = 3;
  private static final int TOOL_TIP_PADDING = 5;
  private static final int TOOL_TIP_DELAY = 1000;
  private static final int TOOL_TIP_TIME_DISPLAYED = 5000;

  private static Image logo = null;
  private static Image nativeLogo = null;
  private static Image toolTipLogo = null;

  private static Map<String, Image> colorLogos = null;

  @Inject
  private IWorkspaceService workspaceService;

  @Inject
  @Translation
  private Icons icons;

  @Inject
  @Translation
  private Messages messages;

  @Override
  public String getText(Object element) {
    if (element instanceof GDMP) {
      GDMP gdmp = (GDMP) element;
      String name = gdmp.getSimpleName();
      // A GDMP with unsaved changes is shown with a leading dirty mark, e.g. "* plan" for the name
      // "plan"; any other element gets no text.
      return gdmp.hasChanges() ? MessageFormat.format("{0} {1}", DIRTY_MARK, name) : name;
    }
    return null;
  }

  @Override
  public Image getImage(Object element) {
    // Expects a GDMP; the image is looked up by the GDMP's file path rather than by the element
    // itself.
    return getOrGenerateColorLogo((GDMP) element);
  }

  private Image getOrGenerateColorLogo(GDMP gdmp) {
    String file = gdmp.getFile();
    // The cache key is the file path, so the image keeps the name, color and logo choice from the
    // first request for that path.
    if (!getColorLogos().containsKey(file)) {
      getColorLogos().put(file, generateColorLogo(gdmp));
    }
    return getColorLogos().get(file);
  }

  private Map<String, Image> getColorLogos() {
    if (colorLogos == null) {
      colorLogos = new HashMap<>();
    }
    return colorLogos;
  }

  private Image getLogo(GDMP gdmp) {
    // Files listed among the workspace's preloaded problems get the native logo; all others get
    // the standard one.
    return workspaceService.getWorkspace().getPreloadedProblems().contains(gdmp.getFile()) ? getNativeLogo() : getLogo();
  }

  private Image getNativeLogo() {
    if (nativeLogo == null) {
      nativeLogo = ResourceManager.getPluginImage(PLUGIN_ID, icons.reduced_logo_native);
    }
    return nativeLogo;
  }

  private Image getLogo() {
    if (logo == null) {
      logo = ResourceManager.getPluginImage(PLUGIN_ID, icons.reduced_logo);
    }
    return logo;
  }

  private Image generateColorLogo(GDMP gdmp) {
    // The canvas size comes from the standard logo, and the chosen logo is drawn at the same
    // padded offset; a 32 by 32 logo gives a 38 by 38 image with a 3 pixel colored border.
    Rectangle area = getLogo().getBounds();
    int width = area.width;
    int height = area.height;
    int padding = PADDING;

    Image colorLogo = new Image(Display.getCurrent(), width + padding * 2, height + padding * 2);

    GC gc = new GC(colorLogo);
    gc.setBackground(generateColor(gdmp));
    gc.fillRectangle(0, 0, width + padding * 2, height + padding * 2);
    gc.drawImage(getLogo(gdmp), padding, padding);
    // The GC is released once drawing ends, and the image itself is returned for caching.
    gc.dispose();

    return colorLogo;
  }

  private Color generateColor(GDMP gdmp) {
    // Mixes the GDMP's hash with its name's hash so the color stays stable for the same object.
    // Each channel multiplies this value by 3, 5 or 7 and takes the result modulo 256, so a value
    // of 10 gives red 30, green 50 and blue 70.
    long hashCode = Math.abs(gdmp.hashCode() * gdmp.getSimpleName().hashCode());

    int r = (int) (hashCode * 3 % 256);
    int g = (int) (hashCode * 5 % 256);
    int b = (int) (hashCode * 7 % 256);

    return ResourceManager.getColor(r, g, b);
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
    String messagePlaceholder = "{0}\n{1}"; //$NON-NLS-1$
    String experts = MessageFormat.format(messages.x_experts, gdmp.getExperts().size());
    String alternatives = MessageFormat.format(messages.x_alternatives, gdmp.getAlternatives().size());
    // Produces two lines, the formatted expert count above the formatted alternative count.
    return MessageFormat.format(messagePlaceholder, experts, alternatives);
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
