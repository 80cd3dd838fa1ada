package Services;

/** Stand-in of the engine runtime's binary file of an object's data; CRunBTtransf reads none of it. */
public class CBinaryFile
{
}
