package RunLoop;

/** Stand-in of the engine runtime's creation info of an object; CRunBTtransf reads none of it. */
public class CCreateObjectInfo
{
}
