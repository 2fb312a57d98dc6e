/*
 * Stages of locating or creating one folder, tracked per key in the shared lock registry.
 */
package app.drive;

public enum CreationState
{
    WillBeCreatedOrLocated,
    IsBeingCreatedOrLocated,
    CouldNotBeCreatedOrLocated,
    IsInDrive
}
