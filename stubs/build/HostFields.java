// Stands in for the native host (the JVMTI half of the agent), which adds public fields to
// java.lang.Thread, java.lang.Throwable and java.lang.ThreadLocal when the JVM starts and opens Throwable.detailMessage.
// Run by the build with the served ASM on its class path:
//   java -cp asm.jar HostFields.java host-fields.txt <folder>
// It reads the running JDK's own class bytes, adds the fields listed in host-fields.txt and writes
// the classes to <folder>/java/lang, which javac and java get as --patch-module java.base=<folder>.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public class HostFields {
    public static void main(String[] args) throws Exception {
        Map<String, List<String[]>> fields = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] field = line.trim().split("\\s+");
            if (field.length == 3 && !line.startsWith("#")) {
                fields.computeIfAbsent(field[0], c -> new ArrayList<>()).add(field);
            }
        }
        for (Map.Entry<String, List<String[]>> entry : fields.entrySet()) {
            ClassReader reader = new ClassReader(entry.getKey());
            ClassWriter writer = new ClassWriter(reader, 0);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                    if (name.equals("detailMessage")) { // Throwable's: the code writes it
                        access = access & ~Opcodes.ACC_PRIVATE | Opcodes.ACC_PUBLIC;
                    }
                    return super.visitField(access, name, desc, sig, value);
                }

                @Override
                public void visitEnd() {
                    for (String[] field : entry.getValue()) {
                        super.visitField(Opcodes.ACC_PUBLIC, field[1], field[2], null, null).visitEnd();
                    }
                    super.visitEnd();
                }
            }, 0);
            Path out = Path.of(args[1], entry.getKey() + ".class");
            Files.createDirectories(out.getParent());
            Files.write(out, writer.toByteArray());
        }
    }
}
