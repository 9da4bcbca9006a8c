/*
 * Loads a JSON scene description into a Box2D World, builds bodies, fixtures, textured meshes and
 * joints from it, and later draws them and removes them. Bodies, fixtures and joints go into
 * static registries keyed by string. createGameObject parses the file and walks its arrays in
 * order: bodies first, then images and joints, which refer back to bodies by their index in the
 * body array. Each created body, fixture and joint gets a NamedGroup as user data holding its name
 * and custom properties. A body's NamedGroup also collects the ShapeData meshes that drawWorld
 * renders and uses a visible flag that drawWorld toggles. Registry keys join the file name and
 * object names with '>', and destroyBody and destroyJoint take those same keys.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.MassData;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.FrictionJointDef;
import com.badlogic.gdx.physics.box2d.joints.MotorJoint;
import com.badlogic.gdx.physics.box2d.joints.MotorJointDef;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.physics.box2d.joints.RopeJointDef;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.physics.box2d.joints.WheelJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.taltavik.cache.Logger;
import com.taltavik.cache.MapWrapper;
import com.taltavik.cache.ResourceReader;
import com.taltavik.cache.SpriteTexture;

import java.io.IOException;

/**
 * All state is static, so one set of registries is shared by every World these methods are called
 * with.
 */
public final class BodyRegistry {
   /**
    * Keyed "filename>bodyName"; createBody adds entries and destroyBody removes them.
    */
   public static MapWrapper<String, Body> bodies;
   /**
    * Keyed "filename>bodyName>fixtureName", so a fixture key starts with its body's key, which
    * destroyBody relies on when removing fixtures.
    */
   public static MapWrapper<String, Fixture> fixtures;
   /**
    * Keyed "filename>jointName"; destroyJoint removes entries by key, while destroyBody removes a
    * body's joints by value.
    */
   public static MapWrapper<String, Joint> joints;
   /**
    * Unlike the colors below it, this field is not final and may be reassigned; the static block
    * starts it as RgbColor.MAROON.
    */
   public static RgbColor bodyColor;
   public static final RgbColor redColor;
   public static final RgbColor blueColor;
   public static final RgbColor yellowColor;
   public static final RgbColor lightGrayColor;
   public static final RgbColor blackColor;
   public static int renderMode;

   private static Vector2[] scratchA;
   private static Vector2[] scratchB;

   /**
    * Creates the three registries and fills both scratch arrays with 100 fresh vectors each. Must
    * run before any create or destroy method, since those put into or remove from the registries,
    * which stay null until then. Calling it again replaces the registries with new instances.
    */
   public static void init() {
      bodies = new MapWrapper<>();
      fixtures = new MapWrapper<>();
      joints = new MapWrapper<>();
      scratchA = new Vector2[100];
      scratchB = new Vector2[100];

      for (int i = 0; i < scratchA.length; i++) {
         scratchA[i] = new Vector2();
         scratchB[i] = new Vector2();
      }
   }

   /**
    * Reads a scene file, parses it with JsonReader, and creates in world everything it describes,
    * shifted by a pixel offset. The root must hold a "body" array and each body a "fixture" array,
    * since their sizes are read without a null check; "image" and "joint" are optional. Missing
    * scalar fields fall back to 0, false or "" through the to* helpers, and a malformed number
    * throws NumberFormatException. filename becomes the prefix of every registry key made here.
    */
   public static void createGameObject(World world, String filename, float offsetX, float offsetY) throws IOException {
      String json = ResourceReader.readText(filename);
      JsonReader jsonReader = new JsonReader();
      char[] chars = json.toCharArray();
      JsonValue root = jsonReader.parse(chars, 0, json.length());
      final int nBodies = root.get("body").size;
      // Holds the created bodies in file order, with count always equal to i; images and joints
      // look bodies up by this index, so all bodies are created before either of those arrays is
      // read.
      Body[] aBodies = new Body[nBodies];
      int i = 0;
      int count = 0;
      // Pixels to physics units
      final float PPU = 0.01F;

      while (i < nBodies) {
         JsonValue body = root.get("body").get(i);
         String name = toString(body.getString("name", null));
         // A missing type parses as 0 and so yields a static body; 1 is kinematic and any other
         // value, such as 2, is dynamic.
         int type = toInt(body.getString("type", null));
         float angle = toFloat(body.getString("angle", null));
         float angularDamping = toFloat(body.getString("angularDamping", null));
         float angularVelocity = toFloat(body.getString("angularVelocity", null));
         boolean awake = toBool(body.getString("awake", null));
         boolean bullet = toBool(body.getString("bullet", null));
         boolean fixedRotation = toBool(body.getString("fixedRotation", null));
         float linearDamping = toFloat(body.getString("linearDamping", null));
         Vector2 linearVelocity = toVector2(body.get("linearVelocity"));
         float massDataMass = toFloat(body.getString("massData-mass", null));
         Vector2 massDataCenter = toVector2(body.get("massData-center"));
         float massDataI = toFloat(body.getString("massData-I", null));
         Vector2 position = toVector2(body.get("position"));
         // Offsets are in pixels and converted at 0.01, so offsetX 250 shifts the body by +2.5
         // units. The y offset is negated because screen y grows downward and physics y grows
         // upward: offsetY 300 gives -3.0.
         position.x = position.x + offsetX * PPU;
         position.y = position.y + -offsetY * PPU;
         // Null when the body has no customProperties, and that null is passed on into the body's
         // NamedGroup.
         MapWrapper jCustomProperties = readProperties(body.get("customProperties"));

         BodyDef.BodyType bodyType;
         if (type == 0) {
            bodyType = BodyDef.BodyType.StaticBody;
         } else if (type == 1) {
            bodyType = BodyDef.BodyType.KinematicBody;
         } else {
            bodyType = BodyDef.BodyType.DynamicBody;
         }

         Body b = createBody(world, name, bodyType, angle, angularDamping, angularVelocity, awake, bullet, fixedRotation, linearVelocity,
            linearDamping, position, filename, jCustomProperties);
         aBodies[count] = b;
         ++count;

         // The file's mass values are set right after creation and handed to every fixture call
         // below, which reapply them when mass is above 0. With mass 0, the mass comes from the
         // fixture densities as each fixture is added.
         MassData massData = new MassData();
         massData.I = massDataI;
         massData.center.set(massDataCenter);
         massData.mass = massDataMass;

         b.setMassData(massData);
         int nFixtures = body.get("fixture").size;

         for(int j = 0; j < nFixtures; j++) {
            JsonValue fixture = body.get("fixture").get(j);
            String fixtureName = toString(fixture.getString("name", null));
            float density = toFloat(fixture.getString("density", null));
            int filterCategoryBits;
            // Absent categoryBits default to 1, the first collision category; an explicit 0 in the
            // file is kept as 0.
            if (fixture.getString("filter-categoryBits", null) == null) filterCategoryBits = 1;
            else filterCategoryBits = toInt(fixture.getString("filter-categoryBits", null));

            int filterMaskBits;
            // Absent maskBits default to 65535, all 16 bits set, so the fixture collides with
            // every category; the later cast to short turns 65535 into -1, which keeps the same
            // bit pattern.
            if (fixture.getString("filter-maskBits", null) == null) filterMaskBits = 65535;
            else filterMaskBits = toInt(fixture.getString("filter-maskBits", null));

            // groupIndex defaults to 0, which leaves collision filtering to the category and mask
            // bits alone.
            int filterGroupIndex = toInt(fixture.getString("filter-groupIndex", null));
            float friction = toFloat(fixture.getString("friction", null));
            float restitution = toFloat(fixture.getString("restitution", null));
            boolean isSensor = toBool(fixture.getString("sensor", null));
            MapWrapper fCustomProperties = readProperties(fixture.get("customProperties"));
            // Only the first of circle, polygon and chain that is present is used; a fixture with
            // none of them creates nothing and is not registered.
            if (fixture.get("circle") != null) {
               Vector2 center = toVector2(fixture.get("circle").get("center"));
               float radius = toFloat(fixture.get("circle").getString("radius", null));
               addCircleFixture(b, fixtureName, center, radius, density, filterCategoryBits, filterMaskBits, filterGroupIndex, friction, restitution, isSensor, massData, filename, fCustomProperties);
            } else if (fixture.get("polygon") != null) {
               // Vertices come as parallel x and y arrays; a missing or zero value gives a single
               // origin vertex.
               Vector2[] polygon = toVector2Array(fixture.get("polygon").get("vertices"));
               addPolygonFixture(b, fixtureName, polygon, density, filterCategoryBits, filterMaskBits, filterGroupIndex, friction, restitution, isSensor, massData, filename, fCustomProperties);
            } else if (fixture.get("chain") != null) {
               Vector2[] chain = toVector2Array(fixture.get("chain").get("vertices"));

               // One edge per pair of consecutive chain vertices
               for(int p = 0; p < chain.length - 1; p++) {
                  // Every edge of one chain shares fixtureName and so the same fixtures key. Four
                  // vertices give three edges, and a one-vertex chain, including the missing-chain
                  // default, gives none.
                  addEdgeFixture(b, fixtureName, chain[p], chain[p + 1], density, filterCategoryBits, filterMaskBits, filterGroupIndex, friction, restitution, isSensor, massData, filename, fCustomProperties);
               }
            }
         }

         ++i;
      }

      // Each image becomes a ShapeData attached to the body at index "body" in aBodies, which
      // defaults to 0 when absent.
      if (root.get("image") != null) {
         i = root.get("image").size;

         for(int j = 0; j < i; j++) {
            JsonValue image = root.get("image").get(j);
            image.getString("name", null);
            float opacity = toFloat(image.getString("opacity", null));
            float renderOrder = toFloat(image.getString("renderOrder", null));
            float scale = toFloat(image.getString("scale", null));
            float aspectScale = toFloat(image.getString("aspectScale", null));
            float angle = toFloat(image.getString("angle", null));
            // Index into aBodies from the body loop; a value outside 0..nBodies-1 throws
            // ArrayIndexOutOfBoundsException at the call below.
            int bodyIndex = toInt(image.getString("body", null));
            Vector2 center = toVector2(image.get("center"));
            Vector2[] corners = toVector2Array(image.get("corners"));
            String file = toString(image.getString("file", null));
            int filter = toInt(image.getString("filter", null));
            boolean flip = toBool(image.getString("flip", null));
            int[] colorTint;
            // Without colorTint the image is tinted opaque white, {255, 255, 255, 255}.
            if (image.get("colorTint") == null) {
               colorTint =  new int[] { 255, 255, 255, 255 };
            } else {
               colorTint = toIntArray(image.get("colorTint"));
            }

            // Mesh arrays are flat lists: glTexCoordPointer and glVertexPointer hold x,y pairs
            // that toPairVectors groups into vectors, and glDrawElements holds vertex indices.
            int[] meshIndices = toIntArray(image.get("glDrawElements"));
            Vector2[] meshUV = toPairVectors(image.get("glTexCoordPointer"));
            Vector2[] meshPoints = toPairVectors(image.get("glVertexPointer"));

            for(int k = 0; k < meshPoints.length; k++) {
               // Flipping y turns the upward physics axis into downward screen y before the point
               // goes to GeometryUtils.scale with 100, the same factor drawWorld applies to body
               // positions; (0.5, 0.2) becomes (0.5, -0.2) before scaling.
               meshPoints[k].y = meshPoints[k].y * -1.0F;
               meshPoints[k] = GeometryUtils.scale(meshPoints[k], 100.0F);
            }

            for(int k = 0; k < meshUV.length; k++) {
               // The texture v coordinate is flipped to match the flipped y axis: 0.25 becomes
               // 0.75.
               meshUV[k].y = 1.0F - meshUV[k].y;
            }

            MapWrapper customProperties = readProperties(image.get("customProperties"));
            // Tint channels are divided by 255 into the 0..1 range, so 128 gives about 0.502. The
            // image's file path serves both as the ShapeData name and as the texture source.
            createTexturedBody(world, file, opacity, renderOrder, scale, aspectScale, angle, aBodies[bodyIndex], center, corners, new SpriteTexture(file), filter, flip, new Color(colorTint[0] / 255.0F, colorTint[1] / 255.0F, colorTint[2] / 255.0F, colorTint[3] / 255.0F), meshIndices, meshUV, meshPoints, customProperties);
         }
      }

      // Joints come last because they need both bodies; anchors and axes default to the zero
      // vector and body indices to 0.
      if (root.get("joint") != null) {
         i = root.get("joint").size;

         for(int j = 0; j < i; j++) {
            JsonValue joint = root.get("joint").get(j);
            String type = toString(joint.getString("type", null));
            String jointName = toString(joint.getString("name", null));
            Vector2 anchorA = toVector2(joint.get("anchorA"));
            Vector2 anchorB = toVector2(joint.get("anchorB"));
            int bodyA = toInt(joint.getString("bodyA", null));
            int bodyB = toInt(joint.getString("bodyB", null));
            boolean collideConnected = toBool(joint.getString("collideConnected", null));
            MapWrapper customProperties = readProperties(joint.get("customProperties"));
            // A missing type becomes "", so the switch never sees null; unknown types match no
            // case and create no joint. Each case calls the overload whose parameter list fits
            // that joint kind.
            switch(type) {
               case "revolute":
                  boolean enableLimit = toBool(joint.getString("enableLimit", null));
                  boolean enableMotor = toBool(joint.getString("enableMotor", null));
                  toFloat(joint.getString("jointSpeed", null));
                  float lowerLimit = toFloat(joint.getString("lowerLimit", null));
                  float maxMotorTorque = toFloat(joint.getString("maxMotorTorque", null));
                  float motorSpeed = toFloat(joint.getString("motorSpeed", null));
                  float refAngle = toFloat(joint.getString("refAngle", null));
                  float upperLimit = toFloat(joint.getString("upperLimit", null));
                  // For revolute joints, lowerLimit and upperLimit become the joint's lowerAngle
                  // and upperAngle.
                  createJoint(world, jointName, aBodies[bodyA], aBodies[bodyB], anchorA, anchorB, collideConnected, enableLimit, enableMotor, lowerLimit, maxMotorTorque, motorSpeed, refAngle, upperLimit, filename, customProperties);
                  break;
               case "distance":
                  float dampingRatio = toFloat(joint.getString("dampingRatio", null));
                  float frequency = toFloat(joint.getString("frequency", null));
                  float length = toFloat(joint.getString("length", null));
                  createJoint(world, jointName, aBodies[bodyA], aBodies[bodyB], anchorA, anchorB, collideConnected, dampingRatio, frequency, length, filename, customProperties);
                  break;
               case "prismatic":
                  boolean enableLimit1 = toBool(joint.getString("enableLimit", null));
                  boolean enableMotor1 = toBool(joint.getString("enableMotor", null));
                  Vector2 localAxisA = toVector2(joint.get("localAxisA"));
                  float lowerLimit1 = toFloat(joint.getString("lowerLimit", null));
                  float maxMotorForce = toFloat(joint.getString("maxMotorForce", null));
                  float motorSpeed1 = toFloat(joint.getString("motorSpeed", null));
                  float refAngle1 = toFloat(joint.getString("refAngle", null));
                  float upperLimit1 = toFloat(joint.getString("upperLimit", null));
                  // For prismatic joints, the same limit fields become lowerTranslation and
                  // upperTranslation, distances along localAxisA.
                  createJoint(world, jointName, aBodies[bodyA], aBodies[bodyB], anchorA, anchorB, localAxisA, collideConnected, enableLimit1, enableMotor1, lowerLimit1, maxMotorForce, motorSpeed1, refAngle1, upperLimit1, filename, customProperties);
                  break;
               case "wheel":
                  boolean enableMotor2 = toBool(joint.getString("enableMotor", null));
                  Vector2 localAxisA1 = toVector2(joint.get("localAxisA"));
                  float maxMotorTorque1 = toFloat(joint.getString("maxMotorTorque", null));
                  float motorSpeed2 = toFloat(joint.getString("motorSpeed", null));
                  float springDampingRatio = toFloat(joint.getString("springDampingRatio", null));
                  float springFrequency = toFloat(joint.getString("springFrequency", null));
                  // springDampingRatio and springFrequency map to the wheel joint's dampingRatio
                  // and frequencyHz.
                  createJoint(world, jointName, aBodies[bodyA], aBodies[bodyB], anchorA, anchorB, localAxisA1, collideConnected, enableMotor2, maxMotorTorque1, motorSpeed2, springDampingRatio, springFrequency, filename, customProperties);
                  break;
               case "rope":
                  float maxLength = toFloat(joint.getString("maxLength", null));
                  createJoint(world, jointName, aBodies[bodyA], aBodies[bodyB], anchorA, anchorB, collideConnected, maxLength, filename, customProperties);
                  break;
               case "motor":
                  float maxForce = toFloat(joint.getString("maxForce", null));
                  float maxTorque = toFloat(joint.getString("maxTorque", null));
                  float correctionFactor = toFloat(joint.getString("correctionFactor", null));
                  ((MotorJoint)createJoint(world, jointName, aBodies[bodyA], aBodies[bodyB], collideConnected, maxForce, maxTorque, filename, customProperties)).setCorrectionFactor(correctionFactor);
                  break;
               case "weld":
                  float refAngle2 = toFloat(joint.getString("refAngle", null));
                  float dampingRatio1 = toFloat(joint.getString("dampingRatio", null));
                  float frequency1 = toFloat(joint.getString("frequency", null));
                  // Weld has its own method name because its parameter list matches the distance
                  // overload type for type, so a further createJoint overload would not compile.
                  createWeldJoint(world, jointName, aBodies[bodyA], aBodies[bodyB], anchorA, anchorB, collideConnected, refAngle2, dampingRatio1, frequency1, filename, customProperties);
                  break;
               case "friction":
                  float maxForce1 = toFloat(joint.getString("maxForce", null));
                  float maxTorque1 = toFloat(joint.getString("maxTorque", null));
                  // The friction overload is told apart from the rope overload by its two floats,
                  // maxForce and maxTorque, where rope takes one.
                  createJoint(world, jointName, aBodies[bodyA], aBodies[bodyB], anchorA, anchorB, collideConnected, maxForce1, maxTorque1, filename, customProperties);
            }
         }
      }

   }

   /**
    * Builds a BodyDef from the given values, with sleeping always allowed, creates the body in
    * world and tags it with a NamedGroup of name and customProperties. linearVelocity and position
    * are copied into the def's own vectors with set. The body is registered under filename>name,
    * and the fixture and image methods later read this NamedGroup's name and children.
    */
   public static Body createBody(World world, String name, BodyDef.BodyType type, float angle, float angularDamping, float angularVelocity, boolean awake, boolean bullet, boolean fixedRotation, Vector2 linearVelocity, float linearDamping, Vector2 position, String filename, MapWrapper customProperties) {
      BodyDef bodyDef = new BodyDef();
      bodyDef.type = type;
      bodyDef.angle = angle;
      bodyDef.angularDamping = angularDamping;
      bodyDef.angularVelocity = angularVelocity;
      bodyDef.awake = awake;
      bodyDef.bullet = bullet;
      bodyDef.fixedRotation = fixedRotation;
      bodyDef.linearVelocity.set(linearVelocity);
      bodyDef.linearDamping = linearDamping;
      bodyDef.position.set(position);
      bodyDef.allowSleep = true;
      Body body = world.createBody(bodyDef);
      body.setUserData(new NamedGroup(name, customProperties));
      bodies.put(filename + ">" + name, body);
      Logger.log("Added body: " + filename + ">" + name, (short)1);
      return body;
   }

   /**
    * Creates a circle of the given radius around center, in body coordinates, with the given
    * density, filter and surface values. It registers the circle under filename>bodyName>name and
    * tags it with a NamedGroup. The body's user data must already be a NamedGroup, as createBody
    * leaves it, because its name builds the key.
    */
   public static Fixture addCircleFixture(Body body, String name, Vector2 center, float radius, float density, int categoryBits, int maskBits, int groupIndex, float friction, float restitution, boolean isSensor, MassData massData, String filename, MapWrapper customProperties) {
      FixtureDef fixtureDef = new FixtureDef();
      CircleShape shape = new CircleShape();
      shape.setRadius(radius);
      shape.setPosition(center);
      fixtureDef.shape = shape;
      fixtureDef.density = density;
      // The int bits are narrowed to Box2D's 16-bit filter fields, so values above 65535 lose
      // their high bits.
      fixtureDef.filter.categoryBits = (short)categoryBits;
      fixtureDef.filter.maskBits = (short)maskBits;
      fixtureDef.filter.groupIndex = (short)groupIndex;
      fixtureDef.friction = friction;
      fixtureDef.restitution = restitution;
      fixtureDef.isSensor = isSensor;
      Fixture fixture = body.createFixture(fixtureDef);
      // Box2D copies the shape into the fixture on creation, so the shape can be disposed at once
      // to free its native memory.
      shape.dispose();
      // A dense fixture recomputes the body's mass, so mass data given in the file (mass above 0)
      // is applied after it.
      if (massData.mass > 0.0F) body.setMassData(massData);
      fixture.setUserData(new NamedGroup(name, customProperties));
      fixtures.put(filename + ">" + ((NamedGroup)body.getUserData()).name + ">" + name, fixture);
      Logger.log("Added Fixture: " + filename + ">" + ((NamedGroup)body.getUserData()).name + ">" + name, (short)1);
      return fixture;
   }

   /**
    * Same steps as addCircleFixture, with a convex polygon built from the given vertices; Box2D
    * limits a polygon to 8 vertices.
    */
   public static Fixture addPolygonFixture(Body body, String name, Vector2[] polygon, float density, int categoryBits, int maskBits, int groupIndex, float friction, float restitution, boolean isSensor, MassData massData, String filename, MapWrapper customProperties) {
      FixtureDef fixtureDef = new FixtureDef();
      PolygonShape shape = new PolygonShape();
      shape.set(polygon);
      fixtureDef.shape = shape;
      fixtureDef.density = density;
      fixtureDef.filter.categoryBits = (short)categoryBits;
      fixtureDef.filter.maskBits = (short)maskBits;
      fixtureDef.filter.groupIndex = (short)groupIndex;
      fixtureDef.friction = friction;
      fixtureDef.restitution = restitution;
      fixtureDef.isSensor = isSensor;
      Fixture fixture = body.createFixture(fixtureDef);
      shape.dispose();
      if (massData.mass > 0.0F) body.setMassData(massData);
      fixture.setUserData(new NamedGroup(name, customProperties));
      fixtures.put(filename + ">" + ((NamedGroup)body.getUserData()).name + ">" + name, fixture);
      Logger.log("Added Fixture: " + filename + ">" + ((NamedGroup)body.getUserData()).name + ">" + name, (short)1);
      return fixture;
   }

   /**
    * Same steps as addCircleFixture for a single segment from v1 to v2; createGameObject calls it
    * once per chain segment, all with one fixture name.
    */
   public static Fixture addEdgeFixture(Body body, String name, Vector2 v1, Vector2 v2, float density, int categoryBits, int maskBits, int groupIndex, float friction, float restitution, boolean isSensor, MassData massData, String filename, MapWrapper customProperties) {
      FixtureDef fixtureDef = new FixtureDef();
      EdgeShape edgeShape = new EdgeShape();
      edgeShape.set(v1, v2);
      fixtureDef.shape = edgeShape;
      fixtureDef.density = density;
      fixtureDef.filter.categoryBits = (short)categoryBits;
      fixtureDef.filter.maskBits = (short)maskBits;
      fixtureDef.filter.groupIndex = (short)groupIndex;
      fixtureDef.friction = friction;
      fixtureDef.restitution = restitution;
      fixtureDef.isSensor = isSensor;
      Fixture fixture = body.createFixture(fixtureDef);
      edgeShape.dispose();
      if (massData.mass > 0.0F) body.setMassData(massData);
      fixture.setUserData(new NamedGroup(name, customProperties));
      fixtures.put(filename + ">" + ((NamedGroup)body.getUserData()).name + ">" + name, fixture);
      Logger.log("Added Fixture: " + filename + ">" + ((NamedGroup)body.getUserData()).name + ">" + name, (short)1);
      return fixture;
   }

   /**
    * Revolute joint: bodyA and bodyB are pinned at their local anchors and turn about that point,
    * with optional angle limits and a motor. Registered under filename>name like every joint
    * created here.
    */
   public static Joint createJoint(World world, String name, Body bodyA, Body bodyB, Vector2 localAnchorA, Vector2 localAnchorB, boolean collideConnected, boolean enableLimit, boolean enableMotor, float lowerAngle, float maxMotorTorque, float motorSpeed, float referenceAngle, float upperAngle, String filename, MapWrapper customProperties) {
      RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
      revoluteJointDef.bodyA = bodyA;
      revoluteJointDef.bodyB = bodyB;
      revoluteJointDef.localAnchorA.set(localAnchorA);
      revoluteJointDef.localAnchorB.set(localAnchorB);
      revoluteJointDef.collideConnected = collideConnected;
      revoluteJointDef.enableLimit = enableLimit;
      revoluteJointDef.enableMotor = enableMotor;
      revoluteJointDef.lowerAngle = lowerAngle;
      revoluteJointDef.maxMotorTorque = maxMotorTorque;
      revoluteJointDef.motorSpeed = motorSpeed;
      revoluteJointDef.referenceAngle = referenceAngle;
      revoluteJointDef.upperAngle = upperAngle;
      Joint joint = world.createJoint(revoluteJointDef);
      joint.setUserData(new NamedGroup(name, customProperties));
      joints.put(filename + ">" + name, joint);
      Logger.log("Added Joint: " + filename + ">" + name, (short)1);
      return joint;
   }

   /**
    * Distance joint: keeps the anchors length apart; frequency and dampingRatio soften it into a
    * spring, and frequency 0 keeps it rigid.
    */
   public static Joint createJoint(World world, String name, Body bodyA, Body bodyB, Vector2 localAnchorA, Vector2 localAnchorB, boolean collideConnected, float dampingRatio, float frequency, float length, String filename, MapWrapper customProperties) {
      DistanceJointDef distanceJointDef = new DistanceJointDef();
      distanceJointDef.bodyA = bodyA;
      distanceJointDef.bodyB = bodyB;
      distanceJointDef.localAnchorA.set(localAnchorA);
      distanceJointDef.localAnchorB.set(localAnchorB);
      distanceJointDef.collideConnected = collideConnected;
      distanceJointDef.dampingRatio = dampingRatio;
      distanceJointDef.frequencyHz = frequency;
      distanceJointDef.length = length;
      Joint joint = world.createJoint(distanceJointDef);
      joint.setUserData(new NamedGroup(name, customProperties));
      joints.put(filename + ">" + name, joint);
      Logger.log("Added Joint: " + filename + ">" + name, (short)1);
      return joint;
   }

   /**
    * Prismatic joint: bodyB slides along localAxisA, given in bodyA's frame, with optional
    * translation limits and a motor.
    */
   public static Joint createJoint(World world, String name, Body bodyA, Body bodyB, Vector2 localAnchorA, Vector2 localAnchorB, Vector2 localAxisA, boolean collideConnected, boolean enableLimit, boolean enableMotor, float lowerTranslation, float maxMotorForce, float motorSpeed, float referenceAngle, float upperTranslation, String filename, MapWrapper customProperties) {
      PrismaticJointDef prismaticJointDef = new PrismaticJointDef();
      prismaticJointDef.bodyA = bodyA;
      prismaticJointDef.bodyB = bodyB;
      prismaticJointDef.localAnchorA.set(localAnchorA);
      prismaticJointDef.localAnchorB.set(localAnchorB);
      prismaticJointDef.localAxisA.set(localAxisA);
      prismaticJointDef.collideConnected = collideConnected;
      prismaticJointDef.enableLimit = enableLimit;
      prismaticJointDef.enableMotor = enableMotor;
      prismaticJointDef.lowerTranslation = lowerTranslation;
      prismaticJointDef.maxMotorForce = maxMotorForce;
      prismaticJointDef.motorSpeed = motorSpeed;
      prismaticJointDef.referenceAngle = referenceAngle;
      prismaticJointDef.upperTranslation = upperTranslation;
      Joint joint = world.createJoint(prismaticJointDef);
      joint.setUserData(new NamedGroup(name, customProperties));
      joints.put(filename + ">" + name, joint);
      Logger.log("Added Joint: " + filename + ">" + name, (short)1);
      return joint;
   }

   /**
    * Wheel joint: bodyB moves along localAxisA on a spring set by springFrequency and
    * springDampingRatio, and an optional motor turns it.
    */
   public static Joint createJoint(World world, String name, Body bodyA, Body bodyB, Vector2 localAnchorA, Vector2 localAnchorB, Vector2 localAxisA, boolean collideConnected, boolean enableMotor, float maxMotorTorque, float motorSpeed, float springDampingRatio, float springFrequency, String filename, MapWrapper customProperties) {
      WheelJointDef wheelJointDef = new WheelJointDef();
      wheelJointDef.bodyA = bodyA;
      wheelJointDef.bodyB = bodyB;
      wheelJointDef.localAnchorA.set(localAnchorA);
      wheelJointDef.localAnchorB.set(localAnchorB);
      wheelJointDef.localAxisA.set(localAxisA);
      wheelJointDef.collideConnected = collideConnected;
      wheelJointDef.enableMotor = enableMotor;
      wheelJointDef.maxMotorTorque = maxMotorTorque;
      wheelJointDef.motorSpeed = motorSpeed;
      wheelJointDef.dampingRatio = springDampingRatio;
      wheelJointDef.frequencyHz = springFrequency;
      Joint joint = world.createJoint(wheelJointDef);
      joint.setUserData(new NamedGroup(name, customProperties));
      joints.put(filename + ">" + name, joint);
      Logger.log("Added Joint: " + filename + ">" + name, (short)1);
      return joint;
   }

   /**
    * Rope joint: caps the distance between the two anchors at maxLength and leaves shorter
    * distances unconstrained.
    */
   public static Joint createJoint(World world, String name, Body bodyA, Body bodyB, Vector2 localAnchorA, Vector2 localAnchorB, boolean collideConnected, float maxLength, String filename, MapWrapper customProperties) {
      RopeJointDef ropeJointDef = new RopeJointDef();
      ropeJointDef.bodyA = bodyA;
      ropeJointDef.bodyB = bodyB;
      ropeJointDef.localAnchorA.set(localAnchorA);
      ropeJointDef.localAnchorB.set(localAnchorB);
      ropeJointDef.collideConnected = collideConnected;
      ropeJointDef.maxLength = maxLength;
      Joint joint = world.createJoint(ropeJointDef);
      joint.setUserData(new NamedGroup(name, customProperties));
      joints.put(filename + ">" + name, joint);
      Logger.log("Added Joint: " + filename + ">" + name, (short)1);
      return joint;
   }

   /**
    * Motor joint: drives bodyB toward its target offset from bodyA, within maxForce and maxTorque.
    */
   public static Joint createJoint(World world, String name, Body bodyA, Body bodyB, boolean collideConnected, float maxForce, float maxTorque, String filename, MapWrapper customProperties) {
      MotorJointDef motorJointDef = new MotorJointDef();
      motorJointDef.bodyA = bodyA;
      motorJointDef.bodyB = bodyB;
      motorJointDef.collideConnected = collideConnected;
      motorJointDef.maxForce = maxForce;
      motorJointDef.maxTorque = maxTorque;
      Joint joint = world.createJoint(motorJointDef);
      joint.setUserData(new NamedGroup(name, customProperties));
      joints.put(filename + ">" + name, joint);
      Logger.log("Added Joint: " + filename + ">" + name, (short)1);
      return joint;
   }

   /**
    * Weld joint: holds both bodies together at referenceAngle; frequency and dampingRatio soften
    * it as in the distance joint.
    */
   public static Joint createWeldJoint(World world, String name, Body bodyA, Body bodyB, Vector2 localAnchorA, Vector2 localAnchorB, boolean collideConnected, float referenceAngle, float dampingRatio, float frequency, String filename, MapWrapper customProperties) {
      WeldJointDef weldJointDef = new WeldJointDef();
      weldJointDef.bodyA = bodyA;
      weldJointDef.bodyB = bodyB;
      weldJointDef.localAnchorA.set(localAnchorA);
      weldJointDef.localAnchorB.set(localAnchorB);
      weldJointDef.collideConnected = collideConnected;
      weldJointDef.dampingRatio = dampingRatio;
      weldJointDef.frequencyHz = frequency;
      weldJointDef.referenceAngle = referenceAngle;
      Joint joint = world.createJoint(weldJointDef);
      joint.setUserData(new NamedGroup(name, customProperties));
      joints.put(filename + ">" + name, joint);
      Logger.log("Added Joint: " + filename + ">" + name, (short)1);
      return joint;
   }

   /**
    * Friction joint: resists relative motion between the bodies up to maxForce and maxTorque.
    */
   public static Joint createJoint(World world, String name, Body bodyA, Body bodyB, Vector2 localAnchorA, Vector2 localAnchorB, boolean collideConnected, float maxForce, float maxTorque, String filename, MapWrapper customProperties) {
      FrictionJointDef frictionJointDef = new FrictionJointDef();
      frictionJointDef.bodyA = bodyA;
      frictionJointDef.bodyB = bodyB;
      frictionJointDef.localAnchorA.set(localAnchorA);
      frictionJointDef.localAnchorB.set(localAnchorB);
      frictionJointDef.collideConnected = collideConnected;
      frictionJointDef.maxForce = maxForce;
      frictionJointDef.maxTorque = maxTorque;
      Joint joint = world.createJoint(frictionJointDef);
      joint.setUserData(new NamedGroup(name, customProperties));
      joints.put(filename + ">" + name, joint);
      Logger.log("Added Joint: " + filename + ">" + name, (short)1);
      return joint;
   }

   /**
    * Packs one image into a ShapeData: the indices are narrowed to short, and one interleaved
    * vertex array is built from meshPoints, the tint and meshUV. The shape is then appended to the
    * body's NamedGroup children, which drawWorld walks. meshUV must hold at least as many entries
    * as meshPoints, since both are read by the same index.
    */
   public static ShapeData createTexturedBody(World world, String name, float opacity, float renderOrder, float scale, float aspectScale, float angle, Body body, Vector2 center, Vector2[] corners, SpriteTexture texture, int filter, boolean flip, Color colorTint, int[] meshIndices, Vector2[] meshUV, Vector2[] meshPoints, MapWrapper customProperties) {
      ShapeData shape = new ShapeData();
      shape.name = name;
      shape.opacity = opacity;
      shape.renderOrder = renderOrder;
      shape.scale = scale;
      shape.aspectScale = aspectScale;
      shape.angle = angle;
      shape.body = body;
      shape.center = center;
      shape.corners = corners;
      shape.texture = texture;
      shape.filter = filter;
      shape.flip = flip;
      shape.colorTint = colorTint;
      // Each index is narrowed to short, which holds values up to 32767 unchanged.
      short[] indices = new short[meshIndices.length];

      for(int i = 0; i < indices.length; ++i) {
         indices[i] = (short)meshIndices[i];
      }

      shape.indices = indices;
      shape.texCoords = meshUV;
      // Interleaved vertex data: x, y, packed color, u, v
      float[] meshData = new float[meshPoints.length * 5];
      int index = 0;

      for(int i = 0; i < meshPoints.length; ++i) {
         meshData[index++] = meshPoints[i].x;
         meshData[index++] = meshPoints[i].y;
         // Every vertex gets the same tint packed into one float by toFloatBits, so a mesh of 4
         // points yields 20 floats.
         meshData[index++] = shape.colorTint.toFloatBits();
         meshData[index++] = meshUV[i].x;
         meshData[index++] = meshUV[i].y;
      }

      shape.vertices = meshData;
      shape.customProperties = customProperties;
      ((NamedGroup)body.getUserData()).children.add(shape);
      Array<Body> bodies = new Array<>();
      world.getBodies(bodies);
      int nBodies = bodies.size;

      // Order bodies by the render order of their first image
      for(int j = 0; j < nBodies - 1; ++j) {
         for(int k = j + 1; k < nBodies; ++k) {
            Body first = bodies.get(j);
            Body second = bodies.get(k);
            if (((NamedGroup)first.getUserData()).children.items.size() > 0 && ((NamedGroup)second.getUserData()).children.items.size() > 0 && ((ShapeData)((NamedGroup)first.getUserData()).children.get(0)).renderOrder > ((ShapeData)((NamedGroup)second.getUserData()).children.get(0)).renderOrder) {
               Body swapped = bodies.get(j);
               bodies.set(j, bodies.get(k));
               bodies.set(k, swapped);
            }
         }
      }

      return shape;
   }

   /**
    * Removes the body registered under key, which must be registered, together with the registry
    * entries of its fixtures and joints, then destroys it in world.
    */
   public static void destroyBody(World world, String key) {
      Body body = bodies.remove(key);
      int nFixtures = body.getFixtureList().size;

      for(int i = 0; i < nFixtures; ++i) {
         Fixture fixture = body.getFixtureList().get(i);
         // A fixture key is the body key plus ">fixtureName", matching what the add*Fixture
         // methods stored.
         fixtures.remove(key + ">" + ((NamedGroup)fixture.getUserData()).name);
      }

      for(int i = 0; i < body.getJointList().size; ++i) {
         // Joints are keyed by joint name, not body name, so each is removed by its value through
         // the registry's entries.values() view.
         joints.entries.values().remove(body.getJointList().get(i).joint);
      }

      // Box2D destroys the body's fixtures and attached joints with it, so the Body must not be
      // used after this call; its joints have left the registry above.
      world.destroyBody(body);
   }

   /**
    * Takes the key "filename>name". A key that is not registered, such as a joint already
    * destroyed with its body, is skipped.
    */
   public static void destroyJoint(World world, String key) {
      Joint joint = joints.remove(key);
      // world.destroyJoint runs only for a registered joint, and the entry is removed first, so
      // one key destroys at most one joint once.
      if (joint != null) world.destroyJoint(joint);
   }

   /**
    * Draws each body's meshes shifted by the camera offset in pixels, and switches non-static
    * bodies beyond a 4-unit margin around the screen inactive so the physics step skips them.
    * cameraX and screenWidth are pixels and are converted at 0.01 as in createGameObject.
    */
   public static void drawWorld(PolygonSpriteBatch batch, World world, float cameraX, float cameraY, int screenWidth) {
      int nBodies = world.getBodyCount();
      Array<Body> bodies = new Array<>();
      world.getBodies(bodies);

      for(int i = 0; i < nBodies; ++i) {
         Body body = bodies.get(i);
         // Non-static bodies far outside the screen are switched off until they come back
         if (body.getType() != BodyDef.BodyType.StaticBody) {
            // Left test: with cameraX 1000 the screen starts at 10 units, so a body at x 5.5 gives
            // -4.5 and is switched off.
            if (body.getPosition().x - 0.01F * cameraX < -4.0F) {
               // The visible flag set next marks a body this method switched off, so that the
               // block below reactivates it once when it is back in range.
               body.setActive(false);
               ((NamedGroup)body.getUserData()).visible = true;
               continue;
            }

            // Right test: with cameraX 1000 and screenWidth 800 the screen ends at 18 units, so a
            // body at x 22.5 gives 4.5 and is switched off. Only x is tested, never y.
            if (body.getPosition().x - (0.01F * cameraX + 0.01F * screenWidth) > 4.0F) {
               body.setActive(false);
               ((NamedGroup)body.getUserData()).visible = true;
               continue;
            }
         }

         // The flag set on deactivation triggers setActive(true) and is then cleared, so
         // reactivation happens only on that transition.
         if (((NamedGroup)body.getUserData()).visible) {
            body.setActive(true);
            ((NamedGroup)body.getUserData()).visible = false;
         }

         int nShapes = ((NamedGroup)body.getUserData()).children.items.size();

         for(int j = 0; j < nShapes; ++j) {
            ShapeData shape = (ShapeData)((NamedGroup)body.getUserData()).children.get(j);
            // Body position is scaled by 100 to pixels and y is negated for screen axes: a body at
            // (3, 2) draws at (300, -200) before the camera shift.
            float x = body.getPosition().x * 100.0F;
            float y = 100.0F * -body.getPosition().y;
            // Radians to degrees: an angle of about 1.5708 gives 90.
            float rotationAngle = (float)(180.0F * body.getAngle() / Math.PI);
            // Camera coordinates are truncated to whole pixels before subtraction, so cameraX 10.7
            // shifts the drawing by 10.
            SpriteTexture.drawPolygon(batch, shape.vertices, x - (int)cameraX, y - (int)cameraY, rotationAngle, shape.indices, (SpriteTexture)shape.texture);
         }
      }

   }

   private static float toFloat(String x) {
      // Absent values read as 0; a non-numeric string throws NumberFormatException.
      return x == null ? 0.0F : Float.parseFloat(x);
   }

   /**
    * Groups a flat [x0, y0, x1, y1, ...] array into vectors; an odd trailing value is dropped, so
    * 7 numbers give 3 vectors. Returns null for a missing array.
    */
   private static Vector2[] toPairVectors(JsonValue x) {
      Vector2[] v = x == null ? null : new Vector2[x.size / 2];
      if (v != null) {
         for(int i = 0; i < v.length; ++i) {
            v[i] = new Vector2(x.get(i * 2).asFloat(), x.get(i * 2 + 1).asFloat());
         }
      }

      return v;
   }

   private static int toInt(String x) {
      // Absent values read as 0; decimal text such as "1.5" throws NumberFormatException.
      return x == null ? 0 : Integer.parseInt(x);
   }

   private static int[] toIntArray(JsonValue x) {
      // Returns null for a missing array rather than an empty one.
      return x == null ? null : x.asIntArray();
   }

   private static String toString(String x) {
      // Absent strings become "", which keeps the joint-type switch and the registry keys free of
      // null.
      return x == null ? "" : x;
   }

   private static boolean toBool(String x) {
      // Only "true", in any letter case, gives true; absent or any other text gives false.
      return x == null ? false : Boolean.parseBoolean(x);
   }

   private static Vector2 toVector2(JsonValue x) {
      // Reads an {x, y} object; a missing value and the plain number 0 both give (0, 0), so a zero
      // vector may be written as 0.
      return x == null ? new Vector2() : (x.isNumber() && x.asInt() == 0 ? new Vector2() : new Vector2(x.get("x").asFloat(), x.get("y").asFloat()));
   }

   /**
    * Reads parallel x and y arrays and pairs their entries by index, so {x:[1,2], y:[3,4]} gives
    * (1,3) and (2,4); the length follows the x array.
    */
   private static Vector2[] toVector2Array(JsonValue x) {
      Vector2[] v;
      if (x == null) {
         // A missing value or 0 gives a one-element array holding the library's shared
         // Vector2.Zero.
         v = new Vector2[]{ Vector2.Zero };
      } else if (x.isNumber() && x.asInt() == 0) {
         v = new Vector2[]{ Vector2.Zero };
      } else {
         v = new Vector2[x.get("x").size];
         for(int i = 0; i < v.length; ++i) {
            v[i] = new Vector2(x.get("x").get(i).asFloat(), x.get("y").get(i).asFloat());
         }
      }

      return v;
   }

   /**
    * Returns null, not an empty map, when the key is absent, so NamedGroup can receive null
    * properties. Each property is stored under its own name, its value as a string.
    */
   private static MapWrapper readProperties(JsonValue x) {
      MapWrapper mapWrapper = new MapWrapper();
      if (x == null) {
         return null;
      } else {
         int nCustomProperties = x.size;

         for(int i = 0; i < nCustomProperties; ++i) {
            String name = x.get(i).getString("name", null);
            // Checks the typed keys in the order int, float, string, vec2, boolean, color and
            // keeps only the first one present; a property with none of them is left out of the
            // map.
            if (x.get(i).getString("int", null) != null) {
               mapWrapper.put(name, x.get(i).getString("int", null));
            } else if (x.get(i).getString("float", null) != null) {
               mapWrapper.put(name, x.get(i).getString("float", null));
            } else if (x.get(i).getString("string", null) != null) {
               mapWrapper.put(name, x.get(i).getString("string", null));
            } else if (x.get(i).getString("vec2", null) != null) {
               mapWrapper.put(name, x.get(i).getString("vec2", null));
            } else if (x.get(i).getString("boolean", null) != null) {
               mapWrapper.put(name, x.get(i).getString("boolean", null));
            } else if (x.get(i).getString("color", null) != null) {
               mapWrapper.put(name, x.get(i).getString("color", null));
            }
         }

         return mapWrapper;
      }
   }

   static {
      // Runs once when the class loads, before init, so these values exist even if init is never
      // called.
      bodyColor = RgbColor.MAROON;
      redColor = RgbColor.red;
      blueColor = RgbColor.blue;
      yellowColor = RgbColor.yellow;
      lightGrayColor = RgbColor.lightGray;
      blackColor = RgbColor.black;
      renderMode = 5;
   }
}
