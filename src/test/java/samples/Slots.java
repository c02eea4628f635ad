package samples;

/**
 * A class whose grandparent has a private method of the same name as one of its own, while its
 * parent adds public methods.
 */
public class Slots
{
   static class Grand
   {
      private void m()
      {
      }
   }

   static class Parent extends Grand
   {
      public void a()
      {
      }
   }

   static class Child extends Parent
   {
      /**
       * Grand.m is private, so this m does not override it and needs a slot of its own.
       */
      public void m()
      {
      }
   }

   public static void main(String[] args)
   {
      new Child().a();
   }
}
