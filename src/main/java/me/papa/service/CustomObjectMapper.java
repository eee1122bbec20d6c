/*
 * Builds one Jackson mapper whose rules are all fixed at construction. A module gets a
 * hand-written serializer for each writable model and a delegate value instantiator for each
 * readable one, so Jackson hands such a type the whole JSON tree and the type's fromJsonNode
 * builds the object. The UserInfo, ProfileInfo and both LooseFeedResponse instantiators pass the
 * instantiator's mapper to fromJsonNode; the others pass only the node. getInstance prefers the
 * instance registered with the application and otherwise keeps one lazily built fallback.
 * readArrayList maps arrays element by element and skips elements that fail.
 */
package me.papa.service;

import android.content.Context;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.ArrayList;

import me.papa.AppContext;
import me.papa.model.ApiConstants;
import me.papa.model.AtInfo;
import me.papa.model.ChannelScoreInfo;
import me.papa.model.FeedActivityInfo;
import me.papa.model.PListInfo;
import me.papa.model.PostInfo;
import me.papa.model.ProfileInfo;
import me.papa.model.RecommendDiscoverInfo;
import me.papa.model.SelfInfo;
import me.papa.model.UserInfo;
import me.papa.model.logmodel.CountInfo;
import me.papa.model.logmodel.LogInfo;
import me.papa.model.logmodel.MediaInfo;
import me.papa.model.logmodel.MultiMediaInfo;
import me.papa.model.logmodel.SessionModel;

/**
 * The app's shared Jackson mapper (registered by PapaApplication). It writes the models through
 * their own Serializer classes and reads those that have a fromJsonNode factory through it
 * (DelegateValueMapper); unknown keys are ignored.
 */
public class CustomObjectMapper extends ObjectMapper {

    /**
     * The key under which the application context's getSystemService returns the shared instance.
     */
    public static final String SERVICE_NAME = "me.papa.service.customObjectMapper";

    /**
     * Built at most once, under the class lock, for a process where no registered instance is
     * found.
     */
    private static CustomObjectMapper fallback;

    public CustomObjectMapper(Context context) {
        // With this off, keys in server responses that a model does not declare are skipped
        // instead of failing the whole read.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule("PapaModule", new Version(1, 0, 0, null, null, null));
        module.addSerializer(UserInfo.class, new UserInfo.UserJson.Serializer());
        module.addSerializer(SelfInfo.class, new SelfInfo.SelfJson.Serializer());
        module.addSerializer(AtInfo.class, new AtInfo.AtJson.Serializer());
        module.addSerializer(PListInfo.class, new PListInfo.PListJsonSerializer());
        module.addSerializer(ApiConstants.class, new ApiConstants.ApiConstantsJson.Serializer());
        module.addSerializer(CountInfo.class, new CountInfo.CountInfoJson.Serializer());
        module.addSerializer(MediaInfo.class, new MediaInfo.MediaInfoJson.Serializer());
        module.addSerializer(MultiMediaInfo.class, new MultiMediaInfo.MultiMediaJson.Serializer());
        module.addSerializer(SessionModel.class, new SessionModel.SessionJson.Serializer());
        module.addSerializer(LogInfo.class, new LogInfo.LogInfoJson.Serializer());
        // Each instantiator receives this mapper while the constructor is still running;
        // createUsingDelegate runs only later, during reads, by which time the module is
        // registered.
        module.addValueInstantiator(UserInfo.class, new DelegateValueMapper(UserInfo.class, this) {
            @Override
            public Object createUsingDelegate(DeserializationContext ctxt, Object delegate) {
                return UserInfo.fromJsonNode(mapper, (JsonNode) delegate);
            }
        });
        module.addValueInstantiator(ProfileInfo.class, new DelegateValueMapper(ProfileInfo.class, this) {
            @Override
            public Object createUsingDelegate(DeserializationContext ctxt, Object delegate) {
                return ProfileInfo.fromJsonNode(mapper, (JsonNode) delegate);
            }
        });
        // Two classes named LooseFeedResponse live in different packages, so both are written
        // fully qualified and each gets its own instantiator.
        module.addValueInstantiator(me.papa.model.LooseFeedResponse.class,
                new DelegateValueMapper(me.papa.model.LooseFeedResponse.class, this) {
                    @Override
                    public Object createUsingDelegate(DeserializationContext ctxt, Object delegate) {
                        return me.papa.model.LooseFeedResponse.fromJsonNode(mapper, (JsonNode) delegate);
                    }
                });
        module.addValueInstantiator(me.papa.model.response.LooseFeedResponse.class,
                new DelegateValueMapper(me.papa.model.response.LooseFeedResponse.class, this) {
                    @Override
                    public Object createUsingDelegate(DeserializationContext ctxt, Object delegate) {
                        return me.papa.model.response.LooseFeedResponse.fromJsonNode(mapper, (JsonNode) delegate);
                    }
                });
        // These factories take only the node, not the mapper.
        module.addValueInstantiator(PostInfo.class, new DelegateValueMapper(PostInfo.class, this) {
            @Override
            public Object createUsingDelegate(DeserializationContext ctxt, Object delegate) {
                return PostInfo.fromJsonNode((JsonNode) delegate);
            }
        });
        module.addValueInstantiator(FeedActivityInfo.class, new DelegateValueMapper(FeedActivityInfo.class, this) {
            @Override
            public Object createUsingDelegate(DeserializationContext ctxt, Object delegate) {
                return FeedActivityInfo.fromJsonNode((JsonNode) delegate);
            }
        });
        module.addValueInstantiator(ChannelScoreInfo.class, new DelegateValueMapper(ChannelScoreInfo.class, this) {
            @Override
            public Object createUsingDelegate(DeserializationContext ctxt, Object delegate) {
                return ChannelScoreInfo.fromJsonNode((JsonNode) delegate);
            }
        });
        module.addValueInstantiator(RecommendDiscoverInfo.class,
                new DelegateValueMapper(RecommendDiscoverInfo.class, this) {
                    @Override
                    public Object createUsingDelegate(DeserializationContext ctxt, Object delegate) {
                        return RecommendDiscoverInfo.fromJsonNode((JsonNode) delegate);
                    }
                });
        // Registered last, after every serializer and instantiator has been added, because Jackson
        // reads the module's contents when it is registered.
        registerModule(module);
    }

    public static CustomObjectMapper getInstance() {
        return getInstance(AppContext.getContext());
    }

    /**
     * The instance PapaApplication registers; without one, a mapper of its own is made once.
     */
    public static synchronized CustomObjectMapper getInstance(Context context) {
        // getApplicationContext lets any Context, even an activity, find the instance the
        // application registered.
        Object service = context.getApplicationContext().getSystemService(SERVICE_NAME);
        if (service instanceof CustomObjectMapper) {
            return (CustomObjectMapper) service;
        }
        // The synchronized method keeps two threads from each building a fallback; once the
        // fallback is set, it is returned on every later call that finds no registered instance.
        if (fallback == null) {
            fallback = new CustomObjectMapper(context);
        }
        return fallback;
    }

    /**
     * Each element of an array node mapped to type; an element that cannot be mapped is left out.
     * A missing or non-array node gives an empty list.
     */
    public <T> ArrayList<T> readArrayList(JsonNode node, Class<T> type) {
        ArrayList<T> list = new ArrayList<T>();
        if (node != null && node.isArray()) {
            for (JsonNode item : node) {
                try {
                    // treeToValue goes through the registered instantiators. For example, an array
                    // of three users where the second fails to map gives a two-element list, and
                    // elements that map to null are dropped too.
                    T value = treeToValue(item, type);
                    if (value != null) {
                        list.add(value);
                    }
                } catch (Exception e) {
                    // Failures are only printed, so a caller cannot tell a skipped element from a
                    // shorter array.
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

}
