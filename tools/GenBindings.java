/*
 * Parses every layout XML under resource folders whose names start with "layout", collects them
 * all in one bundle, validates it, and then writes one view binding Java source per layout into
 * the output folder. Arguments are read by position with no checks.
 */
import android.databinding.tool.store.LayoutFileParser;
import android.databinding.tool.store.ResourceBundle;
import android.databinding.tool.util.RelativizableFile;
import android.databinding.tool.writer.BaseLayoutModel;
import android.databinding.tool.writer.ViewBinderGenerateJavaKt;
import android.databinding.tool.writer.ViewBinderKt;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** View binding classes as AGP makes them, via androidx.databinding:databinding-compiler-common. Args: res-dir R-package out-dir */
public class GenBindings {
  public static void main(String[] a) throws Exception {
    File res = new File(a[0]).getAbsoluteFile(); String pkg = a[1]; File out = new File(a[2]);
    // A scratch file handed to parseXml for its output; nothing is read back from it here.
    File stripped = Files.createTempFile("layout", ".xml").toFile();
    // all layouts in one bundle, so that an <include> finds the binding class of the layout it includes
    ResourceBundle bundle = new ResourceBundle(pkg, true);
    // The prefix match also takes qualified folders such as layout-land. listFiles returns null,
    // and this loop throws, if res is not a readable directory.
    for (File dir : res.listFiles((d, n) -> n.startsWith("layout"))) {
      for (File f : dir.listFiles()) {
        ResourceBundle.LayoutFileBundle b = LayoutFileParser.parseXml(
            RelativizableFile.fromAbsoluteFile(f.getAbsoluteFile(), res), stripped, pkg, file -> file, true, false);
        if (b != null) bundle.addLayoutBundle(b, true);
      }
    }
    bundle.validateAndRegisterErrors();
    // The bundles are grouped by layout name, so the variants of one layout across folders feed a
    // single binding class.
    for (List<ResourceBundle.LayoutFileBundle> layouts : bundle.getAllLayoutBundles().values()) {
      ViewBinderGenerateJavaKt.toJavaFile(
          ViewBinderKt.toViewBinder(new BaseLayoutModel(layouts, (p, t) -> pkg)), false).writeTo(out);
    }
  }
}
