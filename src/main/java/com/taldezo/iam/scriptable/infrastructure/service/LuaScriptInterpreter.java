/*
 * Runs one script per call. It asks the environment for fresh globals, runs the script's top
 * level, looks up the origin's entry function, calls it and converts the first returned value to a
 * Java map. Every failure of the run comes back as a ScriptError instead of an exception: a Lua
 * error, os.exit, an unconvertible result or a stack overflow.
 */
package com.taldezo.iam.scriptable.infrastructure.service;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.scriptable.domain.model.IamScript;
import com.taldezo.iam.scriptable.domain.model.ScriptSecret;
import com.taldezo.iam.scriptable.domain.service.ScriptError;
import com.taldezo.iam.scriptable.domain.service.ScriptInterpreter;

import jakarta.inject.Inject;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;

import java.util.List;
import java.util.Map;

/**
 * Runs Lua scripts in-process with luaj. The script is run once to define its functions, then the
 * entry function of its origin is called without arguments; it returns the output table (or
 * nothing for no outputs).
 */
public final class LuaScriptInterpreter implements ScriptInterpreter {

    private static final ELogger LOG = ELoggerFactory.getLogger(LuaScriptInterpreter.class);

    /**
     * Name under which luaj reports the script in its error messages.
     */
    private static final String CHUNK_NAME = "script";

    private final LuaEnvironment environment;

    @Inject
    public LuaScriptInterpreter(LuaEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public Result<Map<String, Object>, ScriptError> execute(IamScript script, Map<String, Object> arguments,
            List<ScriptSecret> secrets) {
        String entryFunction = environment.getOrigin().getEntryFunction();
        try {
            // Fresh globals for every call, so nothing a previous run defined is visible.
            Globals globals = environment.createGlobals(arguments, secrets);
            // Running the top-level chunk defines the entry function; a syntax or runtime error
            // here throws LuaError before the entry function is looked up.
            globals.load(script.getScript(), CHUNK_NAME).call();
            LuaValue entry = globals.get(entryFunction);
            if (!entry.isfunction()) {
                return Result.failure(ScriptError.scriptError("The script does not define the function " + entryFunction + "()"));
            }
            LOG.debug("Running " + environment.getOrigin().getDisplayName() + " script");
            // Only the first value the entry function returns is used; returning nothing gives an
            // empty output map.
            return Result.result(LuaValueConverter.toOutputMap(entry.call()));
        } catch (LuaEnvironment.ScriptExit e) {
            // Caught both during the top-level run and inside the entry function; even os.exit(0)
            // is a failure, carrying its exit code.
            return Result.failure(ScriptError.scriptError(e.getExitCode(), "The script exited before returning its outputs"));
        } catch (LuaError e) {
            return Result.failure(ScriptError.scriptError(e.getMessage()));
        } catch (LuaValueConverter.ConversionException e) {
            return Result.failure(ScriptError.scriptError(e.getMessage()));
        } catch (StackOverflowError e) {
            // Deep recursion in the script surfaces as a Java StackOverflowError, which becomes an
            // ordinary script error.
            return Result.failure(ScriptError.scriptError("Stack overflow in the script"));
        }
    }
}
