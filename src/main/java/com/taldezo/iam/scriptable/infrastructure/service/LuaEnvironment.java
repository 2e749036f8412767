/*
 * Builds a fresh set of luaj globals for each script run. It loads the standard libraries, then
 * removes or replaces the entries that reach the host, then adds an iam table carrying the
 * converted inputs and a secret lookup. The interpreter calls createGlobals once per run and loads
 * the script into the result. os.exit is replaced by a function that throws ScriptExit, which the
 * interpreter catches to end the run with an exit code. print goes to the log, tagged with the
 * origin's display name.
 */
package com.taldezo.iam.scriptable.infrastructure.service;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.scriptable.domain.model.ScriptOrigin;
import com.taldezo.iam.scriptable.domain.model.ScriptSecret;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The Lua environment in which scripts of one origin run: the standard Lua libraries (without
 * access to Java classes, host files or commands) and the "iam" API object with the inputs
 * (<code>iam.input_map</code>) and the secrets (<code>iam.secrets:get(identifier)</code>). Each
 * run gets fresh globals, so runs share no state. <code>print</code> writes to the log and
 * <code>os.exit(code)</code> ends only the script.
 */
public final class LuaEnvironment {

    private static final ELogger LOG = ELoggerFactory.getLogger(LuaEnvironment.class);

    /**
     * Supplies both the display name used in print's log lines and, through getOrigin, the entry
     * function the interpreter calls.
     */
    private final ScriptOrigin origin;

    public LuaEnvironment(ScriptOrigin origin) {
        this.origin = origin;
    }

    public ScriptOrigin getOrigin() {
        return origin;
    }

    /**
     * LoadState and LuaC must be installed so that globals.load can compile script source text;
     * the removals below must follow the library loads, which would otherwise put the entries
     * back.
     */
    Globals createGlobals(Map<String, Object> arguments, List<ScriptSecret> secrets) {
        Globals globals = new Globals();
        globals.load(new JseBaseLib());
        PackageLib packageLib = new PackageLib();
        globals.load(packageLib);
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new JseMathLib());
        globals.load(new JseIoLib());
        globals.load(new JseOsLib());
        LoadState.install(globals);
        LuaC.install(globals);

        // "require" must not load Java classes as Lua modules.
        globals.get("package").set("searchers", LuaValue.listOf(new LuaValue[] {packageLib.preload_searcher, packageLib.lua_searcher}));
        // Replaces the library's exit with one that throws ScriptExit, which the interpreter
        // catches.
        globals.get("os").set("exit", new Exit());
        // Scripts must not reach host files or run commands.
        globals.get("os").set("execute", LuaValue.NIL);
        globals.get("os").set("remove", LuaValue.NIL);
        globals.get("os").set("rename", LuaValue.NIL);
        globals.get("os").set("tmpname", LuaValue.NIL);
        globals.set("io", LuaValue.NIL);
        // Also cleared in package.loaded so that require cannot return the io library from there.
        globals.get("package").get("loaded").set("io", LuaValue.NIL);
        globals.set("print", new Print());

        LuaTable iam = new LuaTable();
        // Converted once per run; nested maps and collections become nested tables.
        iam.set("input_map", LuaValueConverter.toLua(arguments));
        iam.set("secrets", secretsTable(secrets));
        globals.set("iam", iam);
        return globals;
    }

    private static LuaTable secretsTable(List<ScriptSecret> secrets) {
        // If two secrets share an identifier, the later one in the list wins.
        Map<String, String> byIdentifier = secrets.stream()
                .collect(Collectors.toMap(ScriptSecret::getIdentifier, ScriptSecret::getSecret, (first, second) -> second));
        LuaTable table = new LuaTable();
        // Called as iam.secrets:get(identifier); an unknown identifier gives nil.
        table.set("get", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue identifier) {
                // self is ignored; a call with a dot instead of a colon leaves identifier nil, and
                // checkjstring then raises a Lua error.
                String secret = byIdentifier.get(identifier.checkjstring());
                return secret == null ? LuaValue.NIL : LuaValue.valueOf(secret);
            }
        });
        return table;
    }

    /**
     * Thrown by os.exit. It is an Error so that pcall in the script does not catch it.
     */
    static final class ScriptExit extends Error {
        private static final long serialVersionUID = 1L;

        private final int exitCode;

        ScriptExit(int exitCode) {
            // No suppression and no stack trace, so throwing it to end a script is cheap; the
            // message shows the code, e.g. os.exit(3).
            super("os.exit(" + exitCode + ")", null, false, false);
            this.exitCode = exitCode;
        }

        int getExitCode() {
            return exitCode;
        }
    }

    private static final class Exit extends VarArgFunction {
        @Override
        public Varargs invoke(Varargs args) {
            // Lua semantics: no argument or true is success (0), false is failure (1).
            LuaValue code = args.arg1();
            // Examples: os.exit() gives 0, os.exit(false) gives 1 and os.exit(3) gives 3; any
            // other argument goes through checkint, which raises a Lua error for a value it cannot
            // take as a number.
            int exitCode = code.isnil() ? 0 : code.isboolean() ? (code.toboolean() ? 0 : 1) : code.checkint();
            throw new ScriptExit(exitCode);
        }
    }

    /**
     * An inner class rather than a static one, because each line is tagged with this environment's
     * origin.
     */
    private final class Print extends VarArgFunction {
        @Override
        public Varargs invoke(Varargs args) {
            StringBuilder line = new StringBuilder();
            // Arguments are joined by tabs as in the standard Lua print, and nil prints as nil.
            for (int i = 1; i <= args.narg(); i++) {
                if (i > 1) {
                    line.append('\t');
                }
                line.append(args.arg(i).tojstring());
            }
            // For example, print('a', 1) in a Scriptable Step script logs "Scriptable Step script:
            // a", a tab and "1".
            LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, origin.getDisplayName() + " script: " + line);
            // Returns no values, as Lua's print does.
            return LuaValue.NONE;
        }
    }
}
