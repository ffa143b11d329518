/*
 * Command-line check of one file: it loads the plugin from the absolute target/lib path, reads the
 * file named by the first argument, verifies it as the type given by the second, and prints the
 * result as JSON.
 */
import com.alibaba.fastjson.JSON;
import com.syrotro.abc.mapp.ygca.ext.BizSignatureService2;
import com.syrotro.abc.mapp.ygca.ext.utils.PluginLoader;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 示例：如宿主平台一样加载插件并验签一个文件。参数：&lt;file&gt; &lt;type&gt; [checkCert]
 */
public class VerifyExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("用法: <file> <type: pdf|ofd|ofd2|zip> [checkCert: true|false]");
            System.exit(2);
        }
        // The third argument is optional; if it is missing or Boolean.parseBoolean does not read
        // it as true, false is passed.
        PluginLoader.loadPlugin(Paths.get("target", "lib").toAbsolutePath().toString(),
                args.length > 2 && Boolean.parseBoolean(args[2]));
        byte[] fileData = Files.readAllBytes(Paths.get(args[0]));
        System.out.println(JSON.toJSONString(new BizSignatureService2().verify(fileData, args[1], null)));
    }
}
