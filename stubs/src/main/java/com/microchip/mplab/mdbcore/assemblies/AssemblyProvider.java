// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.assemblies;

/** Hands a project's debug session out of the project's lookup. */
public class AssemblyProvider {

    private final Assembly assembly;

    public AssemblyProvider(Assembly assembly) {
        this.assembly = assembly;
    }

    public Assembly getAssembly() {
        return assembly;
    }
}
