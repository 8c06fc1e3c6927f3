// Stand-in for the host IDE's platform internals (oracle.ideimpl); not the host's code.
package oracle.ideimpl;

public final class MemoryMonitor
{
}
