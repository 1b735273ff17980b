/** One entry of a level file, with the size it covers. */
abstract class Entry {
    int width;
    int height;
}
