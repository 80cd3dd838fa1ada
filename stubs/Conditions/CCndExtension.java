package Conditions;

/** Stand-in of the engine runtime's condition parameters; CRunBTtransf's conditions take none. */
public class CCndExtension
{
}
