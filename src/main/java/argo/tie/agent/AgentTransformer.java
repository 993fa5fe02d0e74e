/*
 * Rewrites class bytes with ASM as the JVM loads them. transform reports each class name to
 * ObjTypeDetector, then picks the servlet visitor or the API-call visitor by class name and hands
 * it to weave, which reads, visits and writes the class in one pass. Returning null tells the JVM
 * to keep the class as it is; this happens for classes that match neither case and for any
 * failure, which is logged rather than thrown. The hook table is built once in the constructor
 * from Configure and is only read afterwards.
 */
package argo.tie.agent;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Weaves the trace calls into the classes the JVM loads: HttpServlet.service(ServletRequest,
 * ServletResponse) of javax and jakarta, and the methods named by hook_apicall_patterns
 * ("package.Class.method", comma-separated). Also tells ObjTypeDetector of each class.
 */
public class AgentTransformer implements ClassFileTransformer {
    private static final String TRACE_MAIN = "argo/tie/agent/trace/TraceMain";
    /**
     * Method.getMethod turns this Java-like declaration into name and descriptor. TraceMain must
     * declare a static method of exactly this shape, or the woven call fails at run time with
     * NoSuchMethodError.
     */
    private static final Method START_HTTP = Method.getMethod("Object startHttp(Object)");
    private static final Method END_HTTP = Method.getMethod("void endHttp(Object)");

    /** Hooked method names by the internal name of their class. */
    private final Map<String, Set<String>> apiCalls = new HashMap<String, Set<String>>();

    public AgentTransformer() {
        // An empty setting splits into one empty pattern, which has no dot and is skipped, so no
        // methods are hooked.
        for (String pattern : Configure.getInstance().hook_apicall_patterns.split(",")) {
            int dot = pattern.trim().lastIndexOf('.');
            // dot > 0 skips patterns with no dot or with a leading dot. For "com.x.Api.call" the
            // class key becomes com/x/Api and the method name call.
            if (dot > 0) {
                String className = pattern.trim().substring(0, dot).replace('.', '/');
                // Several patterns for one class gather into a single set, and duplicates
                // collapse.
                apiCalls.computeIfAbsent(className, k -> new HashSet<String>()).add(pattern.trim().substring(dot + 1));
            }
        }
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // The JVM may pass a null name, for example for some hidden classes; returning null leaves
        // their bytes untouched.
        if (className == null)
            return null;
        // Runs before any weaving, so every named class reaches the detector, whether it is woven
        // or not.
        ObjTypeDetector.check(className);
        try {
            if (className.equals("javax/servlet/http/HttpServlet") || className.equals("jakarta/servlet/http/HttpServlet")) {
                // Frames are expanded because AdviceAdapter's newLocal renumbers locals and needs
                // full frames, and the handler added in visitMaxs writes its own F_NEW frame.
                return weave(bytes, ClassReader.EXPAND_FRAMES, cv -> new HttpServletVisitor(cv, className));
            }
            Set<String> methods = apiCalls.get(className);
            if (methods != null) {
                // Reads with flag 0 because this visitor only puts two instructions at the start
                // of a method and adds no locals. The dotted class name becomes the argument of
                // apiCall.
                return weave(bytes, 0, cv -> new ApiCallVisitor(cv, className.replace('/', '.'), methods));
            }
        } catch (Throwable t) {
            // The error is logged and null is returned, so the class loads unwoven.
            Logger.println("TIE-TRANSFORM", className + " not woven", t);
        }
        return null;
    }

    private interface Weaver {
        ClassVisitor wrap(ClassVisitor cv);
    }

    private static byte[] weave(byte[] bytes, int readFlags, Weaver weaver) {
        ClassReader reader = new ClassReader(bytes);
        // COMPUTE_MAXS recomputes stack and local sizes to cover the added calls, but not frames.
        // The reader supplies the existing frames, and the servlet visitor writes the handler's
        // frame itself.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(weaver.wrap(writer), readFlags);
        return writer.toByteArray();
    }

    /**
     * service(ServletRequest, ServletResponse) calls TraceMain.startHttp(request) first and
     * TraceMain.endHttp(its result) last, also when it throws.
     */
    private static class HttpServletVisitor extends ClassVisitor {
        private final String className;
        private final String servletPackage;

        HttpServletVisitor(ClassVisitor cv, String className) {
            super(Opcodes.ASM9, cv);
            this.className = className;
            // The part before /http/. For example, javax/servlet/http/HttpServlet gives
            // javax/servlet, which builds the descriptor and frame types for either namespace.
            this.servletPackage = className.substring(0, className.indexOf("/http/"));
        }

        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // Only the overload that takes the generic ServletRequest and ServletResponse matches.
            // service(HttpServletRequest, HttpServletResponse) has another descriptor and is left
            // alone.
            if (!name.equals("service") || !desc.equals("(L" + servletPackage + "/ServletRequest;L" + servletPackage + "/ServletResponse;)V"))
                return mv;
            return new AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {
                private final Label start = new Label();
                private int ctx;

                protected void onMethodEnter() {
                    // Argument 0 is the request. startHttp's result goes into a fresh local so
                    // that every exit can pass it to endHttp. start is marked after the store, so
                    // the handler's range begins with the original body.
                    loadArg(0);
                    invokeStatic(Type.getObjectType(TRACE_MAIN), START_HTTP);
                    ctx = newLocal(Type.getType(Object.class));
                    storeLocal(ctx);
                    mark(start);
                }

                protected void onMethodExit(int opcode) {
                    // An ATHROW is skipped here because the catch-all handler added in visitMaxs
                    // already calls endHttp. Calling it here too would end the trace twice for one
                    // throw.
                    if (opcode != ATHROW) {
                        loadLocal(ctx);
                        invokeStatic(Type.getObjectType(TRACE_MAIN), END_HTTP);
                    }
                }

                // visitMaxs comes after the last instruction, so the handler code lands after the
                // body. Its range from start to handler covers the whole original body and the
                // added return-path calls.
                public void visitMaxs(int maxStack, int maxLocals) {
                    Label handler = mark();
                    // F_NEW because frames were expanded. It describes the handler entry: this,
                    // the request and the response as locals, and one Throwable on the stack.
                    visitFrame(F_NEW, 3, new Object[] { className, servletPackage + "/ServletRequest", servletPackage + "/ServletResponse" }, 1,
                            new Object[] { "java/lang/Throwable" });
                    loadLocal(ctx);
                    invokeStatic(Type.getObjectType(TRACE_MAIN), END_HTTP);
                    // endHttp consumed ctx, so only the caught Throwable is left on the stack, and
                    // the caller sees the original exception.
                    throwException();
                    // A null type catches every Throwable, like finally.
                    visitTryCatchBlock(start, handler, handler, null);
                    super.visitMaxs(maxStack, maxLocals);
                }
            };
        }
    }

    /**
     * Each hooked method calls TraceMain.apiCall(its class name) first.
     */
    private static class ApiCallVisitor extends ClassVisitor {
        private final String className;
        private final Set<String> methods;

        ApiCallVisitor(ClassVisitor cv, String className, Set<String> methods) {
            super(Opcodes.ASM9, cv);
            this.className = className;
            this.methods = methods;
        }

        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // Matching by name alone hooks every overload with that name.
            if (!methods.contains(name))
                return mv;
            return new MethodVisitor(Opcodes.ASM9, mv) {
                // visitCode is only called for methods that have code, so abstract and native
                // methods stay untouched. The two added instructions run before any original
                // instruction.
                public void visitCode() {
                    super.visitCode();
                    // Pushes the dotted class name, such as com.x.Api, as apiCall's only argument;
                    // the method name is not passed.
                    visitLdcInsn(className);
                    visitMethodInsn(Opcodes.INVOKESTATIC, TRACE_MAIN, "apiCall", "(Ljava/lang/String;)V", false);
                }
            };
        }
    }
}
